/*
 * Wraps one folder's array of matched files together with a numeric folder id, from which it
 * derives a display name and the folder's path on external storage. Ids 1 to 6 each select one
 * media folder; any other id gives the name "Unavailable" and a null path.
 */
package com.talbeno.deletr;

import android.os.Environment;

import java.io.File;

class FileList {
    private File[] filelist ;
    private String name ;
    private int folderID ;

    /**
     * The array is stored as given, so the caller and this object share the same array.
     */
    public FileList (File[] Filelist, int folderid)
    {
        filelist = Filelist ;
        folderID = folderid ;
        switch (folderID){
            case 1: name = "WhatsApp Images";break;
            case 2: name = "WhatsApp Videos";break;
            case 3: name = "WhatsApp Audios";break;
            case 4: name = "WhatsApp Voice Notes";break;
            case 5: name = "WhatsApp Documents" ;break;
            case 6: name = "WhatsApp Gifs";break;
            default: name = "Unavailable";break;
        }
    }
    public File [] getFileList() { return filelist ; }
    public String getFolderName () { return name ; }
    public String getPath () {return path(folderID); }
    private String path (int folderid){
        String path;
        switch (folderid){
            case 1: path = Environment.getExternalStorageDirectory().toString() + "/WhatsApp/Media/WhatsApp Images/";break;
            case 2: path = Environment.getExternalStorageDirectory().toString() + "/WhatsApp/Media/WhatsApp Video/";break;
            case 3: path = Environment.getExternalStorageDirectory().toString() + "/WhatsApp/Media/WhatsApp Audio/";break;
            case 4: path = Environment.getExternalStorageDirectory().toString() + "/WhatsApp/Media/WhatsApp Voice Notes/";break;
            case 5: path = Environment.getExternalStorageDirectory().toString() + "/WhatsApp/Media/WhatsApp Documents/";break;
            case 6: path = Environment.getExternalStorageDirectory().toString() + "/WhatsApp/Media/WhatsApp Animated Gifs/";break;
            default: path = null;break;
        }
        return path ;
    }
    /**
     * Counts every slot, including the trailing null slot that listOfFiles leaves, so callers
     * subtract one to get the number of files.
     */
    public int getCount() {
        return filelist.length;
    }
}
