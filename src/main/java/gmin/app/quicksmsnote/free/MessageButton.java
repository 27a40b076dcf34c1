/*
 * Extends Button to also carry a message id and the file name of that message's audio, both set
 * once in the constructor and read back through getters.
 */
package gmin.app.quicksmsnote.free;

import android.content.Context;
import android.widget.Button;

class MessageButton extends Button {

    private int messageId=-1; // unique message id
    private String fileName=null; // name of the message's audio file

    public MessageButton(Context c, String fileName, int id){

        super(c);

        this.fileName=fileName;
        messageId=id;

    }

    /**
     * Boxes the stored int into an Integer.
     */
    public Integer getMessageId()
    {
        return messageId;
    }

    public String getFileName(){

        return fileName;
    }

}
