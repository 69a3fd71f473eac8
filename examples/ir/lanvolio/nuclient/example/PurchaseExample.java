package ir.lanvolio.nuclient.example;

import ir.lanvolio.nuclient.NucleusClient;
import ir.lanvolio.nuclient.exceptions.NucleusException;

/**
 * Opens a user and a merchant, funds the user with wallet money and points, has the user buy from
 * the merchant with both, then prints both accounts' balances and the purchase as the server
 * recorded it. Run it with: PurchaseExample <host> <port>
 */
public class PurchaseExample {

  public static void main(String[] args) throws Exception {
    try (NucleusClient client = new NucleusClient(args[0], Integer.parseInt(args[1]))) {
      client.createUser("alice");
      client.createMerchant("bookshop");
      client.cashIn("cash-in-1", "alice", "cash-in-1", null, 50000);
      client.grantPoint("grant-1", "alice", "grant-1", null, 2000);
      client.purchase("purchase-1", "alice", "bookshop", "purchase-1", "order 17", 30000, 1500);

      System.out.println("alice:\n" + client.getBalances("alice"));
      System.out.println("bookshop:\n" + client.getBalances("bookshop"));
      System.out.println("purchase-1:\n" + client.inquiry("purchase-1"));
    } catch (NucleusException ex) {
      // The status code tells why the server refused, e.g. ALREADY_EXISTS when the user is taken.
      System.err.println(ex);
      throw ex;
    }
  }
}
