/*
 * Parses sample server JSON into a ticket sale, a baggage receipt and a trip, and checks the
 * printer markup built from them: values in bold tags, rounded amounts, the departure line taken
 * from the nested voyage object, and a blank amount when no price is given.
 */
package app.voyage.data;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Receipts and trips parsed from the server's answers. */
@RunWith(RobolectricTestRunner.class)
public class ReceiptsTest {

    /**
     * Trip object nested under "voyage" in both receipts; its vdfr, vh and vlib values form the
     * departure text "12/12/2026 08:30 Express 1".
     */
    private static final String VOYAGE = "{\"vdfr\":\"12/12/2026\",\"vh\":\"08:30\",\"vlib\":\"Express 1\",\"viti\":\"DKR-THS\",\"vid\":4,\"vd\":\"2026-12-12\"}";

    @Test
    public void ticketReceiptParsesSaleAndRoundsPrice() throws Exception {
        TicketReceipt ticket = new TicketReceipt();
        assertTrue(ticket.parseTicket(new JSONObject("{\"uid\":\"u-1\",\"agent\":\"Awa\",\"prix\":2500.6,\"num\":\"T000007\","
                + "\"datev\":\"12/12/2026 07:10\",\"type\":\"Normal\",\"nom\":\"Diop Moussa\",\"tel\":\"771234567\",\"siege\":\"3\","
                + "\"pos\":\"Gare Dakar\",\"iti\":\"DKR-THS\",\"voyage\":" + VOYAGE + "}")));
        String text = ticket.buildPrintText();
        assertTrue(text.contains("<b>T000007</b>"));
        // The price 2500.6 is rounded to 2501 and printed with a trailing space inside the bold
        // tag.
        assertTrue(text.contains("Montant : <b>2501 </b>"));
        assertTrue(text.contains("12/12/2026 08:30 Express 1"));
        // [R] right-aligns the rest of the line in the printer's formatted text, so seat and fare
        // type share one line.
        assertTrue(text.contains("Siege :3[R]Normal"));
        String label = ticket.buildQrLabelText();
        // The QR label encodes the sale's uid at size 10, and its amount is written without bold.
        assertTrue(label.contains("<qrcode size='10'>u-1</qrcode>"));
        assertTrue(label.contains("Montant : 2501"));
        // With only num present the parse reports false, while uid and num alone are accepted
        // below.
        assertFalse(new TicketReceipt().parseTicket(new JSONObject("{\"num\":\"T1\"}")));

        // a sale without a price still prints, with the amount left blank
        TicketReceipt free = new TicketReceipt();
        assertTrue(free.parseTicket(new JSONObject("{\"uid\":\"u-2\",\"num\":\"T000008\"}")));
        assertTrue(free.buildPrintText().contains("Montant : <b> </b>"));
        assertTrue(free.buildQrLabelText().contains("Montant : </font>"));
    }

    @Test
    public void voyageReceiptParsesBaggageAndRoundsAmounts() throws Exception {
        VoyageReceipt bag = new VoyageReceipt();
        assertTrue(bag.parseVoyage(new JSONObject("{\"uid\":\"b-1\",\"num\":\"B000002\",\"datefr\":\"12/12/2026\",\"agent\":\"Awa\","
                + "\"pos\":\"Gare Dakar\",\"contenu\":\"Valise\",\"montant\":1500.4,\"valeur\":20000.5,\"iti\":\"DKR-THS\",\"numti\":\"T000007\","
                + "\"clienttel\":\"771234567\",\"clientnom\":\"Diop\",\"clientpren\":\"Moussa\",\"voyage\":" + VOYAGE + "}")));
        String text = bag.buildReceipt();
        assertTrue(text.contains("No B000002"));
        assertTrue(text.contains("No Ticket : <b>T000007</b>"));
        assertTrue(text.contains("Montant : <b>1500 </b>"));
        // Halves round up: 20000.5 becomes 20001, while 1500.4 above became 1500.
        assertTrue(text.contains("Valeur : <b>20001 </b>"));
        assertTrue(text.contains("Depart: 12/12/2026 08:30 Express 1"));
        // The client line joins clientnom, clientpren and clienttel with spaces.
        assertTrue(text.contains("Diop Moussa 771234567"));

        VoyageReceipt unpriced = new VoyageReceipt();
        assertTrue(unpriced.parseVoyage(new JSONObject("{\"uid\":\"b-2\",\"num\":\"B000003\"}")));
        assertTrue(unpriced.buildReceipt().contains("Montant : <b> </b>"));
    }

    @Test
    public void voyageParseFailsOnMissingKey() throws Exception {
        String full = "{\"UID\":\"v1\",\"DATE\":\"2026-12-12\",\"BUS\":\"DK-1\",\"STATUS\":1,\"CAP\":50,\"LIB\":\"Express\","
                + "\"NCHAUF\":\"Fall\",\"ID\":1,\"HEURE\":\"08:30\",\"DATEFR\":\"12/12/2026\",\"ITI\":\"DKR-THS\"}";
        // With all eleven keys present the parse succeeds.
        assertTrue(new Voyage().parseJson(new JSONObject(full)));
        JSONObject missing = new JSONObject(full);
        missing.remove("CAP");
        Voyage voyage = new Voyage();
        // Removing just CAP makes parseJson report false instead of throwing.
        assertFalse(voyage.parseJson(missing));
    }
}
