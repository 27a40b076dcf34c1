package gmin.app.quicksmsnote.free;

import android.content.Context;
import android.widget.Button;

class MessageButton extends Button {

    private int messageId=-1; // unique message id
    private String label=null; // name of message

    public MessageButton(Context c, String name, int id){

        super(c);

        label=name;
        messageId=id;

    }

    public Integer getMessageId()
    {
        return messageId;
    }

    public String getLabel(){

        return label;
    }

}
