package com.valtevik.positron.eclipse.i18n;

import java.util.Properties;

import javax.xml.parsers.SAXParser;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.apache.xerces.jaxp.SAXParserFactoryImpl;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parser used to obtain translations properties using a SAX parser. 
 *
 */
@Slf4j
@UtilityClass
public final class TranslationsParser {

 /**
  * Load translations from an XML file
  * 
  * 
  * @param translationSystemID System ID of the translation XML file.
  * 
  * @return Map of translations
  */
 public static Properties getProperties(String translationSystemID) {
   // Only values whose lang attribute is exactly en_US are kept. Other languages are ignored.
   String localeAttr = "en_US";

   Properties properties = new Properties();

   try {
     if (translationSystemID != null) {
       // Blocking external entities and external DTDs keeps parsing limited to the translation
       // file itself.
       SAXParserFactoryImpl factory = new SAXParserFactoryImpl();
       // Do not resolve external entities or load external DTDs.
       factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
       factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
       factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
       SAXParser saxParser = factory.newSAXParser();
       
       saxParser.parse(translationSystemID, new DefaultHandler() {
         
         private final static String KEY = "key";
         private final static String VALUE = "value";
         private final static String LANG = "lang";
         private final static String VAL = "val";
         
         private String key = "";
         private String value = "";
         private boolean retainText = false;
         private StringBuilder elementContent = new StringBuilder( );

         /* (non-Javadoc)
         * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
         */
         @Override
         public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
           // The buffer holds only the text since the most recent start tag.
           elementContent.setLength( 0 );

           // A key element with a missing or empty value attribute leaves the previous key in
           // place.
           if (KEY.equals(qName) && atts.getValue(VALUE) != null && atts.getValue(VALUE).length() > 0 ) {
             key = atts.getValue(VALUE);
           }

           // Retain text which is between val tags with set lang attribute.
           if(VAL.equals(qName) && localeAttr.equals(atts.getValue(LANG))) {
             retainText = true;
           }
         }

         /*
         * (non-Javadoc)
         * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
         */
         @Override
         public void endElement(String uri, String localName, String qName) throws SAXException {
           // Stop retaining text and set the retained value.
           if (retainText) {
             retainText = false;
             // Whitespace runs collapse to one space before a literal backslash-n becomes a
             // newline, so produced newlines survive. For example, "  Save\n   file\\nnow "
             // becomes "Save file" followed by a newline and "now".
             value = normalizeValue(elementContent.toString());               
            }

           // An entry is stored when its key element closes, using the last matching val read
           // inside it.
           if (KEY.equals(qName)) {

             // Store key and values.
             if(key.length() > 0 && value.length() > 0) {
               // Pairs with an empty key or empty value are skipped. A repeated key overwrites the
               // earlier one.
               properties.put(key, value);
             }

             // Reset key and value.
             key = "";
             value = "";
           }
         }

         /**
          * Normalize key/value value
          * @param rawValue Value as read from the XML file
          * 
          * @return Normalized value
          */
         private String normalizeValue(String rawValue) {
          // Normalize whitespace.
          String value = rawValue.replaceAll("\\s+", " ").trim();

          // Handle back line.
          value = value.replace( "\\n", "\n" );
          
          return value;
        }

        /*
         * (non-Javadoc)
         * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
         */
         @Override
         public void characters(char[] ch, int start, int length) throws SAXException {    
           if( retainText ){
            elementContent.append( new String(ch, start, length) );
           }
         }
       });
     }
    } catch (Exception e) {
      // Any parse failure is only logged. Entries stored before the failure are still returned.
      log.warn(e.getMessage(), e);
    }

   // Empty when the system ID is null.
   return properties;
 }
}
