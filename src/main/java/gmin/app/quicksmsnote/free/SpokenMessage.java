package gmin.app.quicksmsnote.free;

/**
 * Holds one phone number of a contact: the contact's name, the phone row id, the number's type
 * label and the number.
 */
public class SpokenMessage {

    public String name;
    public int id;
    public String typeLabel,  number;

    public SpokenMessage(String name, int id, String typeLabel, String number){
        this.name=name;
        this.id=id;
        this.typeLabel=typeLabel;
        this.number=number;
    }
}
