// Stand-in of Vault's Permission service for AlvoVio's tests and start, not the real plug-in: only the member AlvoVio calls.
package net.milkbowl.vault.permission;

public abstract class Permission {
    public abstract String getName();
}
