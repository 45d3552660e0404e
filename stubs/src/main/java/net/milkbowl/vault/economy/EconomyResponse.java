// Stand-in of Vault's EconomyResponse for AlvoVio's tests and start, not the real plug-in: the result of one economy call.
package net.milkbowl.vault.economy;

public class EconomyResponse {
    public enum ResponseType { SUCCESS, FAILURE }

    public final double balance;
    public final ResponseType type;
    public final String errorMessage;

    public EconomyResponse(double balance, ResponseType type, String errorMessage) {
        this.balance = balance;
        this.type = type;
        this.errorMessage = errorMessage;
    }

    public boolean transactionSuccess() { return type == ResponseType.SUCCESS; }
}
