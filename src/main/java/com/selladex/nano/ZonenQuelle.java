package com.selladex.nano;

import java.util.List;

/** Liefert die gemeldeten Zonen. */
public interface ZonenQuelle {
    /**
     * This uses ZonenMelder.Zone, which carries no action, hint or key.
     */
    List<ZonenMelder.Zone> gemeldeteZonen();
}
