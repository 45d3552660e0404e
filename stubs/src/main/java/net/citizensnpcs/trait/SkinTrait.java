// Stand-in of Citizens' SkinTrait for AlvoVio's tests and start, not the real plug-in: keeps the skin's player name (no skin download).
package net.citizensnpcs.trait;

import net.citizensnpcs.api.trait.Trait;

public class SkinTrait extends Trait {
    private volatile String skinName;

    public void setSkinName(String name) { skinName = name; }
    public String getSkinName() { return skinName; }
}
