/*
 * Holds one sold travel ticket filled from JSON by parseTicket and renders it as printer markup in
 * two layouts, a full ticket and a compact QR label. The text uses [C], [L] and [R] alignment tags
 * plus font, bold, underline and qrcode tags. Both layouts mix instance fields with static values,
 * the company from SessionStore and header, address and footer from ApiConfig, so these must be
 * set before printing. Any string field left unparsed prints as the text "null".
 */
package app.voyage.data;

import java.text.NumberFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class TicketReceipt {

    /**
     * Taken from "uid"; its absence is the only case that makes parseTicket return false.
     */
    public String qrCode;
    public String ticketNumber;
    public String soldDate;
    public String ticketType;
    public String clientName;
    /**
     * Starts as "" so a missing "tel" prints nothing instead of "null".
     */
    public String clientPhone = "";
    public String agency;
    public String agentName;

    public String seat;
    public String itinerary;
    public String voyageLabel;
    public String travelDate;
    public String travelTime;

    /**
     * Boxed so that null can mark a price that was never parsed.
     */
    public Double price;

    /**
     * Fields that were never parsed print as "null"; a price that was never parsed leaves the
     * amount blank.
     */
    public String buildPrintText() {
        NumberFormat n = NumberFormat.getNumberInstance(java.util.Locale.US);

        // company is static, so this reads whatever the last load stored; construction also
        // rebuilds the ApiConfig URLs.
        SessionStore session = new SessionStore();

        String mainText = "";
        mainText += "[C]<u><font size='big'>"+session.company+"</font></u>\n";
        try {
            mainText += "[C]" + ApiConfig.headerText + "\n";
        } catch (Exception e) {
            mainText += "[C]***\n";
        }
        mainText += "[C]<u><font size='big'>TICKET DE VOYAGE</font></u>\n";
        mainText += "[C]<font size='big'> <b>"+ticketNumber+ "</b></font>\n\n";
        mainText += "[C]================================\n";

        // info client
        mainText += "[L]"+this.clientName + " " + "" +" "+this.clientPhone+"\n";

        // info voyage
        mainText += "[C]--------------------------------\n";
        mainText += "[L]"+this.itinerary+"\n";
        mainText += "[C]--------------------------------\n";
        // travelDate comes first from "datev" and is then replaced by the nested voyage's "vdfr"
        // when that object is present.
        mainText += "[L]<font size='normal'><b>"+this.travelDate+" "+this.travelTime+" "+this.voyageLabel+"</b></font>\n";
        // [R] moves the ticket type to the right edge of the same line as the seat.
        mainText += "[L]Siege :"+this.seat+"[R]"+this.ticketType+"\n";

        mainText += "[C]--------------------------------\n";
        // Math.round on a Double gives a long, so 2500.4 prints as 2500 and 2500.5 as 2501.
        mainText += "[L]<font size='normal'>Montant : <b>"+ (this.price == null ? "" : Math.round(this.price)) + " </b></font>\n";

        // info vendeur
        mainText += "[C]--------------------------------\n";
        // soldDate comes from "datev", the same key that seeds travelDate.
        mainText += "[L]<font size='small'>Enregistré le : [L]<b>"+this.soldDate+" </b></font>\n";

        mainText += "[L]<font size='small'>Agence : [L]<b>"+this.agency+" </b></font>\n";
        mainText += "[L]<font size='small'>Agent : [L]<b>"+this.agentName+" </b></font>\n";

        // pied
        mainText += "[C]--------------------------------\n";
        mainText += "[L]<font size='small'>"+ApiConfig.agencyAddress+"</font>\n";
        mainText += "[L]<font size='small'>"+ApiConfig.footerText+"</font>\n";
        mainText += "[L]\n";
        mainText += "[C]<font size='small'>Plateforme Busline.example</font>\n";
        mainText += "[C]-------------------------------\n";
        mainText += "[L]\n";
        mainText += "[L]\n";
        return mainText;
    }

    // compact label with the ticket uid as QR code
    public String buildQrLabelText() {
        NumberFormat n = NumberFormat.getNumberInstance(java.util.Locale.US);

        // The instance is not kept; constructing it still rebuilds the ApiConfig URLs.
        new SessionStore();

        String mainText = "";
        // The QR code encodes qrCode as text, so an unparsed ticket encodes "null".
        mainText += "[C]<qrcode size='10'>"+this.qrCode+"</qrcode>\n";
        mainText += "[C]<font size='big'>"+this.ticketNumber+"</font>\n";
        mainText += "[L]<font size='small'>"+this.clientName + " " + "" +" "+this.clientPhone+"</font>\n";
        mainText += "[L]<font size='small'>"+this.itinerary+"</font>\n";
        mainText += "[L]<font size='small'>"+this.travelDate+" "+this.travelTime+" "+this.voyageLabel+"</font>\n";
        mainText += "[L]<font size='small'>Siege :"+this.seat+"[R]"+this.ticketType+"</font>\n";
        mainText += "[L]<font size='small'>Montant : "+ (this.price == null ? "" : Math.round(this.price)) + "</font>\n";
        mainText += "[L]<font size='small'>Enregistré le : [L]"+this.soldDate+" </font>\n";
        mainText += "[L]<font size='small'>Agence : [L]"+this.agency+"</font>\n";
        mainText += "[L]<font size='small'>Agent : [L]"+this.agentName+"</font>\n";
        mainText += "[L]\n";
        mainText += "[C]-------------------------------\n";
        mainText += "[L]\n";
        mainText += "[L]\n";
        return mainText;
    }

    /**
     * Only the "uid" read sits outside an inner try, so it alone can return false. Every other key
     * has its own catch, so a missing or mistyped value leaves that field unchanged. For example,
     * {"uid":"A1","prix":"abc"} sets qrCode to "A1", keeps the old price and returns true.
     */
    public Boolean parseTicket(JSONObject json){

        try {
            this.qrCode = json.getString("uid");
            try {
                Date date = (Date) json.get("date");
            } catch (Exception e) {
            }

            try {
                this.agentName = json.getString("agent");
            } catch (Exception e) {
            }


            try {
                json.getString("numaa");
            } catch (Exception e) {
            }

            try {
                this.price = json.getDouble("prix");
            } catch (Exception e) {
            }

            try {
                this.ticketNumber = json.getString("num");
            } catch (Exception e) {
            }

            try {
                this.soldDate = json.getString("datev");
            } catch (Exception e) {
            }

            try {
                this.ticketType = json.getString("type");
            } catch (Exception e) {
            }

            try {
                this.clientName = json.getString("nom");
            } catch (Exception e) {
            }

            try {
                this.clientPhone = json.getString("tel");
            } catch (Exception e) {
            }

            try {
                json.getString("voyage");
            } catch (Exception e) {
            }

            try {
                this.seat = json.getString("siege");
            } catch (Exception e) {
            }

            try {
                json.getString("tarif");
            } catch (Exception e) {
            }

            try {
                this.agency = json.getString("pos");
            } catch (Exception e) {
            }

            try {
                json.getString("posemb");
            } catch (Exception e) {
            }

            try {
                json.getString("posses");
            } catch (Exception e) {
            }

            try {
                this.itinerary = json.getString("iti");
            } catch (Exception e) {
            }

            try {
                json.getString("obs");
            } catch (Exception e) {
            }

            try {
                // A missing "datev" resets travelDate to "" rather than leaving an older value;
                // "heure" does the same for travelTime.
                this.travelDate = json.getString("datev");
            } catch (Exception e) {
                this.travelDate = "";
            }

            try {
                this.travelTime = json.getString("heure");
            } catch (Exception e) {
                this.travelTime = "";
            }

            try {
                this.voyageLabel = json.getString("voylib");
            } catch (Exception e) {
            }

            try {
                // The nested reads run in order, so a partial object changes only the fields
                // before the first bad key. For example, with "vdfr" present but "vh" absent,
                // travelDate is replaced while travelTime keeps its earlier value.
                JSONObject voyage   = json.getJSONObject("voyage");
                this.travelDate     = voyage.getString("vdfr");
                this.travelTime     = voyage.getString("vh");
                this.voyageLabel = voyage.getString("vlib");
                voyage.getString("viti");
                voyage.getInt("vid");
                Date date = (Date) voyage.get("vd");
            } catch (Exception e) {
            }


        } catch (JSONException e) {
            // Reached only from the "uid" read, because every other JSONException is caught inside
            // its own try.
            System.out.println("Erreur JSON voyage" + e.getMessage());
            return false;
        }


        return true;
    }


}
