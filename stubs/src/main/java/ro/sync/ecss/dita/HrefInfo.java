/* Stand-in for the host's DITA class HrefInfo: where an element's reference points. */
package ro.sync.ecss.dita;

import java.net.URL;

public class HrefInfo {
  private final URL referenceURL;

  public HrefInfo(URL referenceURL) {
    this.referenceURL = referenceURL;
  }

  public URL getReferenceURL() {
    return referenceURL;
  }
}
