package braridor.bbs_mod.events.register;

import braridor.bbs_mod.l10n.L10n;

/**
 * Posted on {@link braridor.bbs_mod.BBSMod#events} after the editor's strings are (re)loaded, so
 * add-ons can fill in their own translations.
 */
public class RegisterL10nEvent
{
    public final L10n l10n;

    public RegisterL10nEvent(L10n l10n)
    {
        this.l10n = l10n;
    }
}
