package com.valtevik.positron.eclipse.utils;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;

/**
 * Label that shows an animated gif.
 * 
 *
 */
public class AnimatedGifLabel extends Label {
  /**
   * Stop the animation.
   */
  private boolean stopAnimation = false;
  
  /**
   * Frame image.
   */
  private Image frameImage = null;
  
  /**
   * All images from gif.
   */
  private Map<ImageData, Image> imageMap = new HashMap<>();
  
  /**
   * Constructor.
   * 
   * @param parent The parent composite.
   * @param animatedGif The animated gif images.
   */
  public AnimatedGifLabel(Composite parent, ImageData[] animatedGif) {
    super(parent, SWT.NONE);
    // A dispose listener runs also when the label is disposed through its parent.
    addDisposeListener(e -> {
      // The first-frame image is not in imageMap, so it is disposed separately.
      if (frameImage != null && !frameImage.isDisposed()) {
        frameImage.dispose();
      }
      
      for (Image image : imageMap.values()) {
        image.dispose();
      }
      imageMap.clear();
    });
    if (animatedGif != null && animatedGif.length != 0) {
      Display display = Display.getDefault();
      
      // The first frame is shown at once, even when the GIF has only one frame or the animation
      // never starts.
      Image image = new Image(display, animatedGif[0]);
      frameImage = image;
      setImage(image);
      
      // Nothing to animate on single images, just show the one.
      if (animatedGif.length > 1) {
        Thread animationThread = new Thread(() -> {
          int frameIndex = 0;
          // The loop ends when the label is disposed or setVisible has been called.
          while (!isDisposed() && !stopAnimation) {
            ImageData frameData = animatedGif[frameIndex];

            // Frame images are cached by their ImageData, so each frame becomes an Image only
            // once. The dispose listener releases them.
            Image frameImage = imageMap.get(frameData);
            if (frameImage == null) {
              frameImage = new Image(display, frameData);
              imageMap.put(frameData, frameImage);
            }

            final Image img = frameImage;
            display.syncExec(() -> {
              // Checked again because the label can be disposed between the loop test and this
              // runnable running on the UI thread.
              if (!isDisposed()) {
                setImage(img);
              }
            });

            try {
              // GIF frame delays are in hundredths of a second. For example, a delayTime of 5
              // gives a 50 ms pause, and 0 gives no pause.
              Thread.sleep(frameData.delayTime * 10L);
            } catch (InterruptedException e) {
            }

            // Wraps back to frame 0 after the last frame. With 3 frames the order is 0, 1, 2, 0,
            // and so on.
            frameIndex = (frameIndex + 1) % animatedGif.length;
          }
        });
        
        animationThread.start();
      }
    }
  }

  /**
   * SWT throws on subclasses of its widgets unless checkSubclass is overridden.
   */
  @Override
  protected void checkSubclass() {
    // Allow subclasses.
  }

  @Override
  public void setVisible(boolean visible) {
    // Any call, including setVisible(true), ends the animation loop for good. Nothing restarts it.
    stopAnimation = true;
    if (!isDisposed()) {
      super.setVisible(visible);
    }
  }
}
