// Stand-in for the game's system report section of crash reports (host; not rebuilt).
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public class SystemReport
{
    private final Map<String, String> entries = new LinkedHashMap<>();

    public void setDetail(String key, CrashReportDetail<Object> detail)
    {
        try
        {
            this.entries.put(key, String.valueOf(detail.call()));
        }
        catch (Exception e)
        {
            this.entries.put(key, "~~ERROR~~ " + e);
        }
    }
}
