/*
 * Static accessors for build information: one reads a main attribute from the jar manifest found
 * through the context class loader, and the others return fixed version, server and help-page
 * strings.
 */
package stc.client;

import java.io.IOException;
import java.io.InputStream;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

public class ManifestRead
{
    public ManifestRead()
    {
    }

    /**
     * Returns the attribute value, or null if the manifest lacks that attribute. It returns the
     * empty string if loading or parsing fails, because every Throwable is swallowed.
     */
    public static String getProperty(String Property)
        throws IOException
    {
        InputStream Istream = Thread.currentThread().getContextClassLoader().getResourceAsStream("META-INF/MANIFEST.MF");
        String Value = "";
        try {
            Manifest			manifest = new Manifest(Istream);
    		Attributes attributes = manifest.getMainAttributes();
            Value = attributes.getValue(Property);
    	} catch (Throwable e) {
        }
        return Value;
    }
	
	/**
	 * A fixed string, independent of any version attribute in the manifest.
	 */
	public static String getVersion() {
		return "2.7.6";
	}
    
    public static String getServerPath()
    {	
        return "http://203.0.113.10";
    }

	public static String getFAQUrl() {
		return "http://docs.example/wiki/display/DP/Signing+FAQ";
	}
	public static String getQNAUrl() {
		return "http://docs.example/hub/site/support/board/qna?category_srl=7910192&tag_srl=8503194";
	}
}
