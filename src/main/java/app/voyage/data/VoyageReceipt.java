/*
 * Holds one baggage receipt filled from JSON by parseVoyage and renders it as printer markup with
 * buildReceipt. The text mixes instance fields with the static company from SessionStore and the
 * subheader and footer note from ApiConfig, so these must be set before printing. Date, hour and
 * label of the trip come only from a nested "voyage" object. Any string field left unparsed prints
 * as the text "null".
 */
package app.voyage.data;

import java.text.NumberFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class VoyageReceipt {
    /**
     * Taken from "num" and printed as the receipt number under the title.
     */
    public String number;

    public String contenu;
    public String voyageLabel;
    public String voyageDate;
    public String voyageHour;
    public String agency;
    /**
     * montant and valeur are boxed so null marks a value that was never parsed.
     */
    public Double montant;
    public Double valeur;
    public String ticketNumber;
    public String itinerary;
    public String dateFr;
    public String clientPhone;
    public String clientLastName;
    public String clientFirstName;
    /**
     * Starts as "" so a missing "agent" prints blank instead of "null".
     */
    public String agent = "";

    /**
     * Fields that were never parsed print as "null"; a montant that was never parsed leaves the
     * amount blank.
     */
    public String buildReceipt() {
        NumberFormat n = NumberFormat.getNumberInstance(java.util.Locale.US);

        // company is static, so this reads the last loaded value; construction also rebuilds the
        // ApiConfig URLs.
        SessionStore session = new SessionStore();

        String mainText = "[L]\n";
        mainText += "[C]<u><font size='big'>"+session.company+"</font></u>\n";
        try {
            mainText += "[C]" + ApiConfig.subHeader + "\n";
        } catch (Exception e) {
            mainText += "[C]***\n";
        }
        mainText += "[L]\n";
        mainText += "[C]================================\n";
        mainText += "[C]<u><font size='big'>RECU BAGAGE </font></u>\n";
        mainText += "[C]<u><font size='big'>No "+this.number+"</font></u>\n";
        mainText += "[C]================================\n";

        mainText += "[L]<font size='normal'>No Ticket : <b>"+this.ticketNumber+"</b></font>\n";
        // Math.round gives a long, so 1500.6 prints as 1501.
        mainText += "[L]<font size='big'>Montant : <b>"+ (this.montant == null ? "" : Math.round(this.montant)) + " </b></font>\n";
        // A null valeur throws on unboxing and the catch skips the line, as does a value of zero
        // or below. A valeur of 12000.0 prints "Valeur : 12000" followed by a blank line.
        try {
            if (this.valeur > 0) {
                mainText += "[L]<font size='normal'>Valeur : <b>" + Math.round(this.valeur) + " </b></font>\n";
                mainText += "[L]\n";
            }
        } catch (Exception ignored) {

        }
        mainText += "[L]Contenu : \n";
        // contenu has no default, so a receipt without "contenu" prints "null".
        mainText += "[L]<b>"+ contenu + "</b>\n";

        // info voyage
        mainText += "[C]--------------------------------\n";
        mainText += "[L]<font size='normal'>"+this.itinerary+"</font>\n";
        // These three fields are set only from the nested voyage object; without it this prints
        // "null null null".
        mainText += "[L]<font size='small'>Depart: "+this.voyageDate+" "+this.voyageHour+" "+this.voyageLabel+" </font>\n";

        mainText += "[C]--------------------------------\n";

        // info client
        mainText += "[L]<font size='normal'>Client :</font>\n";
        // Prints last name first, then first name, then phone.
        mainText += "[L]"+this.clientLastName + " " + this.clientFirstName +" "+this.clientPhone+"\n";

        // info vendeur
        mainText += "[C]--------------------------------\n";
        mainText += "[L]<font size='small'>Enregistré le : [L]<b>"+this.dateFr+" </b></font>\n";
        mainText += "[L]<font size='small'>Agence : [L]<b>"+this.agency+" </b></font>\n";
        mainText += "[L]<font size='small'>Agent : [L]<b>"+this.agent+" </b></font>\n";

        // pied
        mainText += "[C]--------------------------------\n";
        mainText += "[L]<font size='small'>"+ApiConfig.footerNote+"</font>\n";
        mainText += "[C]<font size='small'>Plateforme Busline.example</font>\n";
        mainText += "[C]-------------------------------\n";
        mainText += "[L]\n";
        mainText += "[L]\n";
        return mainText;
    }

    /**
     * Only the "uid" read sits outside an inner try, so it alone can return false, and its value
     * is not stored. Every other key has its own catch, so a missing or mistyped value leaves that
     * field as it was.
     */
    public Boolean parseVoyage(JSONObject json){

        try {
            json.getString("uid");

            try {
                Date date = (Date) json.get("date");
            } catch (Exception e) {
            }

            try {
                this.number = json.getString("num");
            } catch (Exception e) {
            }

            try {
                // dateFr comes from "datefr" and prints as the registration date, not the trip
                // date.
                this.dateFr = json.getString("datefr");
            } catch (Exception e) {
            }

            try {
                this.agent = json.getString("agent");
            } catch (Exception e) {
            }

            try {
                json.getString("ticketuid");
            } catch (Exception e) {
            }

            try {
                json.getString("voyageuid");
            } catch (Exception e) {
            }

            try {
                this.agency = json.getString("pos");
            } catch (Exception e) {
            }

            try {
                this.contenu = json.getString("contenu");
            } catch (Exception e) {
            }

            try {
                this.montant = json.getDouble("montant");
            } catch (Exception e) {
            }

            try {
                this.valeur = json.getDouble("valeur");
            } catch (Exception e) {
            }

            try {
                json.getDouble("poids");
            } catch (Exception e) {
            }

            try {
                json.getInt("type");
            } catch (Exception e) {
            }

            try {
                this.itinerary = json.getString("iti");
            } catch (Exception e) {
            }

            try {
                this.ticketNumber = json.getString("numti");
            } catch (Exception e) {
            }

            try {
                this.clientPhone = json.getString("clienttel");
            } catch (Exception e) {
            }

            try {
                this.clientLastName     = json.getString("clientnom");
            } catch (Exception e) {
            }

            try {
                this.clientFirstName    = json.getString("clientpren");
            } catch (Exception e) {
            }

            try {
                json.getInt("etat");
            } catch (Exception e) {
            }

            try {
                json.getString("letat");
            } catch (Exception e) {
            }

            try {
                json.getString("obs");
            } catch (Exception e) {
            }

            try {
                // The nested reads run in order, so with "vdfr" present but "vh" absent,
                // voyageDate is set while voyageHour and voyageLabel keep earlier values.
                JSONObject voyage = json.getJSONObject("voyage");
                this.voyageDate = voyage.getString("vdfr");
                this.voyageHour = voyage.getString("vh");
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
