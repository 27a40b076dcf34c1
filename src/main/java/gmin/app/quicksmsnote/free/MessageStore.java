/*
 * Keeps one of two message lists in memory and mirrors every change to disk. The constructor
 * resolves the data directory from the "qsnp" preferences and picks file names by list type. It
 * then loads the serialized map. addMessage, addSpokenMessage and removeMessage change the map and
 * then call saveToFiles, which rewrites both files whole. Without a configured directory, only
 * getMessages and getFileName can be called.
 */
package gmin.app.quicksmsnote.free;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Keeps an id to String[] map. Every add or remove saves it with Java serialization to
 * dataFilePath and writes a text dump to rawDumpPath. Type 1 entries are {file name, text};
 * type 2 entries are {file name, text, phone}.
 */
public class MessageStore {

    private final int defaultId=-1;

    private HashMap<Integer,String[]> messages;
    private Context context;

    private SharedPreferences prefs;

    private String dataFilePath;
    private String rawDumpPath;

    private static String dumpSeparator;
    private static String dumpTitle;

    /**
     * Selects the file names, the loader and the dump line format. 1 and 2 are the only values
     * handled.
     */
    private int listType=-1;

    public MessageStore(Context ctx, int listType){

        context = ctx;

        this.listType=listType; // 1 for custom messages, 2 for spoken messages

        SharedPreferences shPrefs=ctx.getSharedPreferences("qsnp", Context.MODE_PRIVATE);

        // A missing key yields "", which makes the constructor stop early.
        String appFilesDir = shPrefs.getString(ctx.getResources().getString(R.string.cfgName_appFilesDir), "");

        // With no configured directory, the map, prefs and paths stay null. Only getMessages and
        // getFileName handle that state.
        if(appFilesDir.length() == 0) return;

        File storageDir = new File(appFilesDir);
        if(!storageDir.exists()){

            // mkdir creates only the last path element, so the parent directories must already
            // exist.
            storageDir.mkdir();

        }

        String cstMsgPrefsName=ctx.getResources().getString(R.string.custom_msg_prefs_name);

        prefs = ctx.getSharedPreferences(cstMsgPrefsName, Context.MODE_PRIVATE);

        // This empty map stays in use when loading fails, for example when the data file does not
        // exist yet.
        messages=new HashMap<Integer,String[]>();

        if(listType == 1) {

            dataFilePath = appFilesDir + "/" + ctx.getResources().getString(R.string.customMsgs_data_fileName);
            rawDumpPath = appFilesDir + "/" + ctx.getResources().getString(R.string.customMsgs_rawBcp_fileName);

            loadMessages();

        }else if(listType == 2) {

            dataFilePath = appFilesDir + "/" + ctx.getResources().getString(R.string.customSpokenCn_data_fileName);
            rawDumpPath = appFilesDir + "/" + ctx.getResources().getString(R.string.customSpokenCn_rawBcp_fileName);

            loadSpokenMessages();

        }

    }



    /**
     * Rewrites both files from the current map. If any step throws, it prints the stack trace and
     * returns false.
     */
    private synchronized boolean saveToFiles(){

        // *** serialized data ***

        boolean result=true;

        try{

            FileOutputStream fout;

            File f =new File(dataFilePath);

            if(f.exists()){

                f.createNewFile();
            }

            // FileOutputStream creates a missing file and truncates an existing one, so each save
            // overwrites the previous data.
            fout = new FileOutputStream(f);

            ObjectOutputStream oos = new ObjectOutputStream(fout);
            oos.writeObject(messages);

            oos.close();
            fout.close();

            // *** plain text dump of the messages, sorted by id ***

            File f1 =new File(rawDumpPath);
            FileWriter fw = new FileWriter(f1);

            String line;

            // Keys are copied and sorted because HashMap iteration order is undefined. This puts
            // the dump in ascending id order.
            Integer[] arr = messages.keySet().toArray(new Integer[messages.size()]);
            Arrays.sort(arr);

            fw.append("\n------------------\n");

            for(Integer nextKey : arr){ // get all IDs for all the messages in files

                if(listType == 1){
                    // For example, file "a" with text "hi" becomes the line "a  hi", with two
                    // spaces between fields.
                    line = messages.get(nextKey)[0] + "  " + messages.get(nextKey)[1] + "\n";
                }else if(listType == 2){

                    line = messages.get(nextKey)[0] + "  " + messages.get(nextKey)[1] + "  " + messages.get(nextKey)[2] + "\n";
                }else
                    line = "";

                fw.append(line);

            }

            fw.append("------------------\n");
            fw.flush();

            fw.close();

        }catch(Exception exc){

            exc.printStackTrace();

            result=false;
        }

        return result;

    }

    /**
     * On success it replaces the whole map with the deserialized one. On any failure, including a
     * missing file, it keeps the current map and returns false.
     */
    private synchronized boolean loadMessages(){

        boolean result=true;

        try{

            FileInputStream fin;
            ObjectInputStream ois;

            File f=new File(dataFilePath);

            fin=new FileInputStream(f);

            ois=new ObjectInputStream(fin);

            // Only the HashMap class is checked at run time; key and value types are not verified
            // here.
            messages = (HashMap<Integer,String[]>)ois.readObject();

            ois.close();
            fin.close();

        }catch(Exception exc){

            result=false;

        }

        return result;
    }

    /**
     * Same steps as loadMessages; the constructor calls it for list type 2.
     */
    private synchronized boolean loadSpokenMessages(){

        boolean result=true;

        try{

            FileInputStream fin;
            ObjectInputStream ois;

            File f=new File(dataFilePath);

            fin=new FileInputStream(f);

            ois=new ObjectInputStream(fin);

            messages = (HashMap<Integer,String[]>)ois.readObject();

            ois.close();
            fin.close();

        }catch(Exception exc){

            result=false;

        }

        return result;
    }

    /**
     * Compares the trimmed text with index 2 of at most three entries, taken in HashMap iteration
     * order rather than by id. On a match it returns that entry's file name; otherwise it returns
     * null. text must be non-null, and the checked entries must be type 2 entries, the only ones
     * with index 2.
     */
    public String lookupMessageId(String text){

        int counter=0;

        for(Integer nextKey : messages.keySet()){
            if(counter++ > 2) // look only for the first three messages
                break;
            if( text.trim().equals( messages.get(nextKey)[2] ) ){
                return messages.get(nextKey)[0];
            }
        }

        return null;

    }

    /**
     * Creates an empty map when the constructor returned early, so the result is never null. The
     * live map is returned, and direct changes to it reach disk only on the next add or remove.
     */
    public HashMap<Integer,String[]> getMessages(){

        if(messages == null )
            messages = new HashMap<Integer,String[]>();

        return messages;
    }

    public void removeMessage(int messageId){

        // Autoboxing makes this remove by key, not by position. The files are saved even when the
        // id was absent.
        messages.remove(messageId);

        saveToFiles();
    }

    public void addMessage(Integer messageId, String msgText, String fileName){

        // With MAX_NUM_OF_RES_MSGS at 10, an empty map gives id 11. Keys {11, 12} give 13. Keys
        // {3} give 11 and then 12 after the increment below.
        int mId = messageId != null && messageId != -1 ? messageId : context.getResources().getInteger(R.integer.MAX_NUM_OF_RES_MSGS) + 1; // ids above the resident message ids

        if(messages.size() != 0 && (messageId == null || messageId == -1) )
        {
            for(Integer nextKey : messages.keySet()){
                if(nextKey > mId)
                    mId=nextKey;
            }

            mId++; // each consecutive key is larger by 1

        }

        // A null file name is stored as "", so getFileName and the dump never see null.
        String[] data = new String[]{ fileName == null ? "" : fileName, msgText };

        // An explicit id skips the search and overwrites any entry already stored under it.
        messages.put(mId, data);

        saveToFiles();

    }

    public void addSpokenMessage(Integer messageId, String msgText, String phone, String fileName){

        // New spoken ids start at 0 in an empty map. Keys {0, 4} give 4 + 1 = 5.
        int mId = messageId != null && messageId != -1 ? messageId : 0;

        if(messages.size() != 0 && (messageId == null || messageId == -1) )
        {
            for(Integer nextKey : messages.keySet()){
                if(nextKey > mId)
                    mId=nextKey;
            }

            mId++; // each consecutive key is larger by 1

        }

        String[] data = new String[]{ fileName == null ? "" : fileName, msgText, phone };

        messages.put(mId, data);

        saveToFiles();

    }

    /**
     * Returns "" both for an unknown id and when no directory was configured.
     */
    public String getFileName(int id) {

        if( (messages != null) && (messages.containsKey(id) ) ) {

            String[] data = messages.get(id);

            return data[0];
        }

        return "";
    }

}
