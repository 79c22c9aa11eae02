/*
 * Builds an XML string by appending tags and text to one StringBuilder, with the root element
 * opened in the constructor and closed once, either by close or by the first toString. Start,
 * close and combined methods return the builder for chaining; text and attribute values pass
 * through a seven-character entity table, while chunks are appended unchanged.
 */
package com.obtaren.xml;

import java.util.HashMap;
import java.util.Map;

/*
 * create a valid xml string. in case using the chunk method the xml string in not guaranteed to be valid.
 */
public class XMLBuilder {

    private boolean isClosed = false;
    private String root = null;
    
   /**
    * Maps the five XML special characters plus carriage return and line feed to entities, e.g.
    * "a<b" becomes "a&lt;b".
    */
   private static Map<Character, String> xmlEscaping = new HashMap<Character, String>();
   static{
       xmlEscaping.put('"', "&quot;");
       xmlEscaping.put('\'', "&apos;");
       xmlEscaping.put('<', "&lt;");
       xmlEscaping.put('>', "&gt;");
       xmlEscaping.put('&', "&amp;");
       xmlEscaping.put('\r', "&#13;");
       xmlEscaping.put('\n', "&#10;");
   }

   private StringBuilder sb = new StringBuilder();
   
   /**
    * Applies only to addElementValue; attribute values are escaped regardless of this flag.
    */
   private boolean isNeedEscaping = true; // is string needs to be xml-escaped
   
   public void  setNeedEscaping(boolean isNeedEscaping){this.isNeedEscaping = isNeedEscaping;}
   
    public XMLBuilder(String root){
        this.root = root;
        startElement(root);
    }
    
    /**
     * The flag makes close idempotent, so a later toString does not append a second root closing
     * tag.
     */
    public void close(){
        if (!isClosed){
            closeElement(root);
            isClosed = true;
        }
    }
    public XMLBuilder startElement(String name){
        sb.append("<").append(name).append(">");
        return this;
    }
    /**
     * atts and attValues are parallel; the loop runs over atts, so attValues needs at least as
     * many entries.
     */
    public XMLBuilder startElement(String name, String[] atts, String[] attValues){
        sb.append("<").append(name);
        
        for (int i = 0;i < atts.length;i++){
            sb.append(" ");
            addAtt(atts[i],attValues[i]);
        }
        sb.append(">");
        return this;
    }
    
    public XMLBuilder startElement(String name, String att1,String att1Value,String att2,String att2Value){
        // The separating spaces are written even when an attribute is skipped for a null value,
        // e.g. a null att2Value yields <name a="x" >.
        sb.append("<").append(name).append(" ");
        addAtt(att1,att1Value);
        sb.append(" ");
        addAtt(att2,att2Value);
        sb.append(">");
        return this;
    }
    
    public XMLBuilder startElement(String name,String att,String attValue){
        sb.append("<").append(name).append(" ");
        addAtt(att,attValue);
        sb.append(">");
        return this;
    }

    public XMLBuilder startAndCloseElement(String name, String att, String attValue){
        startElement(name, att, attValue);
        closeElement(name);
        return this;
    }
    public XMLBuilder startAndCloseElement(String name, String att1,String att1Value,String att2,String att2Value){
        startElement(name, att1, att1Value,att2,att2Value);
        closeElement(name);
        return this;
    }
    public XMLBuilder startAndCloseElement(String name, String[] atts, String[] attValues){
        startElement(name, atts, attValues);
        closeElement(name);
        return this;
    }

    public XMLBuilder addElementValue(String value){
        if (isNeedEscaping){
            addEscapedValue(value);
        } else {
            sb.append(value);
        }
        return this;
    }
    
    /**
     * A null value drops the whole attribute, name included.
     */
    private void addAtt(String att, String attValue){
        if (attValue == null){
            return;
        }
        sb.append(att).append("=\"");
        addEscapedValue(attValue);
        sb.append("\"");
    }

    private void addEscapedValue(String attValue){
        // A first pass looks for any mapped character; if there is none, the string is appended as
        // is, without the per-character lookup.
        boolean isNeedEscaping = false;
        for (int i = 0;i < attValue.length();i++){
            if (xmlEscaping.containsKey(attValue.charAt(i))){
                isNeedEscaping = true;
                break;
            }
        }
        
        if (!isNeedEscaping){
            sb.append(attValue);
            return;
        }
        for (int i = 0;i < attValue.length();i++){
            char c = attValue.charAt(i);
            String escaped = xmlEscaping.get(c);
            if (escaped != null){
                sb.append(escaped);
            } else {
                sb.append(c);
            }
        }
    }
    
    public XMLBuilder closeElement(String name){
        // Every closing tag ends with CRLF, so each closed element finishes a line while start
        // tags do not.
        sb.append("</").append(name).append(">").append("\r\n");
        return this;
    }
    
    public XMLBuilder addAsChunk(String chunk) {
    	sb.append(chunk);
		return this;
	}

    @Override
    public String toString(){
        // Closing here guarantees the returned string has the root element closed even if close
        // was never called.
        if (!isClosed){
            close();
        }
        return sb.toString();
    }
}
