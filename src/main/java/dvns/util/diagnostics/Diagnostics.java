/*
 * Builds plain-text reports of the running JVM's environment: system properties, default locale
 * and time zone, the default charset, and every charset the runtime offers. Each getX method
 * returns one section framed by '=' rule lines. getBasic and getDetails join sections under '+'
 * banners, and getAll joins those two. No state is kept between calls, so every call reads the
 * current JVM settings again, and main prints the full report to standard output.
 */
package dvns.util.diagnostics;

import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.SortedMap;
import java.util.TimeZone;

public class Diagnostics
{
    /**
     * Lists each system property as name:=value on its own line. stringPropertyNames covers only
     * entries whose key and value are both strings, and no sorting is applied, so the lines follow
     * that set's iteration order.
     */
    public String getProperties()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("=====================================================\n");
        sb.append("System.Properties\n");
        sb.append("=====================================================\n");
        Properties p = System.getProperties();

        for (String name : p.stringPropertyNames())
        {
            sb.append(name).
               append(":=").
               append(p.getProperty(name)).
               append("\n");
        }
        return sb.toString();
    }
          
    /**
     * Describes the default charset in full, then packs the canonical names of all available
     * charsets into comma-separated rows for a compact overview.
     */
    public String getCharsetInfo()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("=====================================================\n");
        sb.append("Basic CharsetInfo\n");
        sb.append("=====================================================\n");
        
        Charset c = Charset.defaultCharset();
        sb.append("Default:=").append(c.displayName()).append("\n");
        sb.append("Aliases:=");
        
        // cnt counts the aliases written so far, and a separator comes before every alias but the
        // first, so aliases a and b give 'a, b'.
        int cnt=0;
        for (String alias : c.aliases())
        {
            if (cnt>0)
            {
                sb.append(", ");
            }
            cnt++;
            sb.append(alias);
        }
        sb.append("\n");
        sb.append("canEncode():=").append(c.canEncode()).
           append("\nisRegistered():=").append(c.isRegistered());
        CharsetDecoder d = c.newDecoder();
        sb.append("\nDecoder:=class='").append(d.getClass().toString()).
           append("'\nEncoder:=");
        // Charset.newEncoder throws UnsupportedOperationException for a charset that can only
        // decode; that case is written into the report instead of ending it.
        try
        {
            CharsetEncoder e = c.newEncoder();
            if (e != null)
            {
                sb.append("class='").append(e.getClass().toString()).append("'\n");
            }
            else
            {
                sb.append("null\n");
            }
        }
        catch (UnsupportedOperationException uoe)
        {
            sb.append("UNAVAILABLE:UnsupportedOperationException:").
               append(uoe.getMessage()).
               append("\n");
        }
        sb.append("   ------------Available------------------------------\n");
        // line mirrors only the text of the current row, so its length decides wrapping while sb
        // holds the whole report.
        StringBuffer line = new StringBuffer();
        // cnt restarts at 1 here, and the value 1 marks the first name, which is written with no
        // leading separator.
        cnt=1;
        for (String canonical : Charset.availableCharsets().keySet())
        {
            if (cnt==1)
            {
                line.append(canonical);
                sb.append(canonical);
            }
            else
            {
                String sub = ", " + canonical + ",";
                // The trial piece carries a trailing comma to reserve room for the comma that ends
                // a row when it wraps. With a row of 70 characters, 'UTF-8' adds 8 and fits at
                // exactly 78, while 'UTF-16' adds 9, exceeds 78 and starts a new row.
                if (line.length() + sub.length() > 78)
                {
                    line = new StringBuffer();
                    // The comma closes the old row and the name begins the new one; line restarts
                    // holding that name alone.
                    sb.append(",\n").append(canonical);
                    line.append(canonical);
                }
                else
                {
                    line.append(", ");
                    sb.append(", ");
                    line.append(canonical);
                    sb.append(canonical);
                }
            }
            ++cnt;                
        }
        sb.append("\n");

        return sb.toString();
    }
    
    /**
     * Writes one numbered block per available charset, in the map's canonical-name order, with the
     * same fields getCharsetInfo gives for the default charset.
     */
    public String getCharsetDetails()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("=====================================================\n");
        sb.append("Charset Details\n");
        sb.append("=====================================================\n");
        
        SortedMap<String, Charset> cms = Charset.availableCharsets();
        Charset defchar = Charset.defaultCharset();
        CharsetDecoder defdecoder = defchar.newDecoder();
        Set<String> defaliases = defchar.aliases();
        int cnt=1;
        for (String canonicalName : cms.keySet())
        {
            // The short rule separates blocks, so it appears before every item except the first.
            if (cnt>1)
            {
                sb.append("   ------\n");
            }
            sb.append("Charset Item ").append(cnt++).
               append(" from Charset.availableCharsets()\n");
            sb.append("CanonicalName:=").append(canonicalName).append("\n");
            sb.append("Aliases:=");
            
            Charset c = cms.get(canonicalName);
            int cnt2=0;
            for (String alias : c.aliases())
            {
                if (cnt2>0)
                {
                    sb.append(", ");
                }
                cnt2++;
                sb.append(alias);
            }
            sb.append("\n");
            sb.append("canEncode():=").append(c.canEncode()).
               append("\nisRegistered():=").append(c.isRegistered());
            CharsetDecoder d = c.newDecoder();
            sb.append("\nDecoder:=class='").append(d.getClass().toString()).
               append("'\nEncoder:=");
            // As for the default charset, a decode-only charset yields the UNAVAILABLE line, and
            // the listing continues with the remaining charsets.
            try
            {
                CharsetEncoder e = c.newEncoder();
                if (e != null)
                {
                    sb.append("class='").append(e.getClass().toString()).append("'\n");
                }
                else
                {
                    sb.append("null\n");
                }
            }
            catch (UnsupportedOperationException uoe)
            {
                sb.append("UNAVAILABLE:UnsupportedOperationException:").
                   append(uoe.getMessage()).
                   append("\n");
            }
        }

        return sb.toString();
    }
    
    public String getLocaleInfo()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("=====================================================\n");
        sb.append("Locale\n");
        sb.append("=====================================================\n");

        sb.append("Default:=").append(Locale.getDefault()).append("\n");
        
        return sb.toString();
    }
    
    /**
     * Date.toString renders the current moment in the default time zone, so the Time line can be
     * checked against the zone shown above it.
     */
    public String getTimezoneInfo()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("=====================================================\n");
        sb.append("Timezone\n");
        sb.append("=====================================================\n");
 
            sb.append("Default:=").append(TimeZone.getDefault()).
               append("\nName:=").append(TimeZone.getDefault().getDisplayName()).
               append("\nTime:=").append((new Date())).
               append("\n");
        return sb.toString();
    }

    /**
     * Basic sections come first, then the per-charset details, each followed by a blank line.
     */
    public String getAll()
    {
        StringBuffer ret = new StringBuffer();
        ret.append(getBasic()).append("\n");
        ret.append(getDetails()).append("\n");
        return ret.toString();
    }
    
    /**
     * Section order is fixed: time zone, locale, system properties, then the charset summary.
     */
    public String getBasic()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("+++++++++++++++++++++++++++++++++++++++++++++++++++++\n");
        sb.append("Diagnostics: Basic Information\n");
        sb.append("+++++++++++++++++++++++++++++++++++++++++++++++++++++\n");
        sb.append(getTimezoneInfo()).append("\n");
        sb.append(getLocaleInfo()).append("\n");
        sb.append(getProperties()).append("\n");
        sb.append(getCharsetInfo()).append("\n");
        return sb.toString();
    }
    
    public String getDetails()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("+++++++++++++++++++++++++++++++++++++++++++++++++++++\n");
        sb.append("Diagnostics: Detailed Information\n");
        sb.append("+++++++++++++++++++++++++++++++++++++++++++++++++++++\n");
        sb.append(getCharsetDetails()).append("\n");
        return sb.toString();
    }
    
    /** demonstrate funcionality of this class */
    public static void main(String args[])
    {
        System.out.print((new Diagnostics()).getAll());
    }
}
