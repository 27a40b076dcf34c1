package gmin.app.quicksmsnote.free;

/**
 * Holds a named message with its type, phone number and text.
 */
public class SpokenMessage {

    public String name;
    public int type;
    public String phone,  message;

    public SpokenMessage(String name, int type, String phone, String message){
        this.name=name;
        this.type=type;
        this.phone=phone;
        this.message=message;
    }
}
