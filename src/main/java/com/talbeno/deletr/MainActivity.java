/*
 * Lets the user delete old files from six WhatsApp media folders on external storage, using one
 * button in two steps. While delBut is false, a click starts one AsyncTaskRunner per ticked
 * folder. Each runner lists the non-directory files older than the chosen number of days through
 * listOfFiles, and taskscounter tracks how many are still running. The last runner to finish sets
 * delBut true and switches the button into delete mode. A second click copies DeletingFilesList,
 * deletes those files on a plain thread and posts the count and size back to the UI thread, while
 * Cancel drops the gathered list and returns to search mode.
 */
package com.talbeno.deletr;

import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class MainActivity extends AppCompatActivity {

    /**
     * Holds the most recent non-null search result; each finishing task overwrites it.
     */
    public FileList FileL ;
    /**
     * Recreated empty at the start of each search, appended to by each finishing task, copied when
     * deleting starts and emptied by Cancel.
     */
    public ArrayList<FileList> DeletingFilesList ;
    private TextView outputview ;
    private ProgressBar prog ;
    /**
     * Indexed by folder id 1 to 6, with slot 0 unused; filled on each search click and read when a
     * task returns null, to name the folder in the report.
     */
    public  String [] Names = new String[7] ;
    /**
     * False means the next click searches and true means it deletes; it turns true only when the
     * last search task of a round finishes.
     */
    public boolean delBut = false ;
    /**
     * Counts search tasks started but not yet finished; both changes happen in AsyncTask callbacks
     * that run on the UI thread, so no locking is used.
     */
    private int taskscounter = 0 ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        final SeekBar NumberOfDays = findViewById(R.id.seekBar);
        final EditText NoOfDaysText = findViewById(R.id.editText);
        final FloatingActionButton DeleteBut = findViewById(R.id.floatingActionButton);
        final FloatingActionButton CancelBut = findViewById(R.id.cb);
        final CheckBox WhatsappImages = findViewById(R.id.whatsappimages);
        final CheckBox WhatsappVideos = findViewById(R.id.whatsappvideos);
        final CheckBox WhatsappAudios = findViewById(R.id.whatsappaudio);
        final CheckBox WhatsappVoiceNotes = findViewById(R.id.whatsappvoicenotes);
        final CheckBox WhatsappDocuments = findViewById(R.id.whatsappdocuments);
        final CheckBox WhatsappGifs = findViewById(R.id.whatsappgifs);
        outputview = findViewById(R.id.output);
        prog = findViewById(R.id.progressBar);


        // Populate the text field with the default number of days
        assert NoOfDaysText != null;
        NoOfDaysText.setText("60");

        // ask for permission to open ExternalStorage
        askForPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,3);

        // handling number of days to delete files
        assert NumberOfDays != null;
        // The seekbar position is copied into the text field on every move, but typing in the
        // field does not move the seekbar, and the search reads only the text field.
        NumberOfDays.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int progressText = 0 ;
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                progressText = i;
                NoOfDaysText.setText(Integer.toString(progressText));
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        // Handling Delete Button click
        assert DeleteBut != null;
        DeleteBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Delete mode, which is reached only after a completed search has set delBut.
                if (delBut) {
                    prog.setVisibility(View.VISIBLE);
                    // A copy, so that Cancel clearing DeletingFilesList can't change it mid-loop.
                    final ArrayList<FileList> toDelete = new ArrayList<>(DeletingFilesList);

                    // Asynchronous Delete process
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            int fileCount = 0;
                            long fileSize = 0;
                            for (int s = 0; s < toDelete.size(); s++) {
                                File[] files = toDelete.get(s).getFileList();
                                // Every array from listOfFiles ends with one null slot, so a
                                // length of 1 means no file matched; the null check below skips
                                // that trailing slot.
                                if (files.length > 1) {
                                    for (int t = 0; t < files.length; t++) {
                                        if (files[t] != null) {
                                            // Size is read before the delete, and both totals
                                            // count only files that delete() removed.
                                            long length = files[t].length();
                                            if (files[t].delete()) {
                                                fileSize = fileSize + length;
                                                fileCount++;
                                            }
                                        }
                                    }
                                }
                            }
                            // The loop totals are copied into finals so the UI-thread runnable can
                            // read them.
                            final long fs = fileSize ;
                            final int fc = fileCount ;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Integer division truncates, so 5,000,000 bytes gives 4882
                                    // and then 4 MB, and anything under 1,048,576 bytes reports 0
                                    // MB.
                                    outputview.setText(Integer.toString(fc) + " file(s) deleted. \nTotal Size:" + Long.toString((fs / 1024) / 1024) + " MB");
                                    prog.setVisibility(View.INVISIBLE);
                                    CancelBut.setVisibility(View.INVISIBLE);
                                    DeleteBut.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.DeleteRed)));
                                    DeleteBut.setImageResource(R.drawable.ic_search_white_24dp);
                                    // Resetting delBut makes the next click search again, and the
                                    // options locked during the confirm step are unlocked.
                                    delBut = false;
                                    WhatsappImages.setEnabled(true);
                                    WhatsappVideos.setEnabled(true);
                                    WhatsappAudios.setEnabled(true);
                                    WhatsappVoiceNotes.setEnabled(true);
                                    WhatsappDocuments.setEnabled(true);
                                    WhatsappGifs.setEnabled(true);
                                    findViewById(R.id.editText).setEnabled(true);
                                    findViewById(R.id.seekBar).setEnabled(true);
                                }
                            });
                        }
                    }).start();
                }

                else {

                    // Slots 1 to 6 line up with the folder ids used by listOfFiles and Names; slot
                    // 0 is never set.
                    boolean[] comand = new boolean[7];
                    DeletingFilesList = new ArrayList<>();
                    // The button is hidden and unclickable while tasks run, so a second click
                    // can't start an overlapping search or delete a partial list.
                    DeleteBut.setClickable(false);
                    DeleteBut.setVisibility(View.INVISIBLE);
                    comand[1] = WhatsappImages.isChecked();
                    comand[2] = WhatsappVideos.isChecked();
                    comand[3] = WhatsappAudios.isChecked();
                    comand[4] = WhatsappVoiceNotes.isChecked();
                    comand[5] = WhatsappDocuments.isChecked();
                    comand[6] = WhatsappGifs.isChecked();
                    Names[1] = getString(R.string.images);
                    Names[2] = getString(R.string.videos);
                    Names[3] = getString(R.string.audios);
                    Names[4] = getString(R.string.voicenotes);
                    Names[5] = getString(R.string.documents);
                    Names[6] = getString(R.string.gifs);
                    // This fallback applies when the text is empty or not an integer, such as
                    // "abc", so a search can run with 100 days even though the field starts at 60.
                    int daysvar = 100 ;

                    try {
                        daysvar = Integer.parseInt(NoOfDaysText.getText().toString());
                    }
                    catch (NumberFormatException ex) {
                        // keep the default number of days
                    }

                    outputview.setText("");

                    for (int i = 1 ; i <= 6 ; i++)
                    {
                        if(comand[i])
                        {
                            prog.setVisibility(View.VISIBLE);
                            // AsyncTask.execute runs onPreExecute on the UI thread before it
                            // returns, so taskscounter already counts every launched task when the
                            // check below runs.
                            AsyncTaskRunner runner = new AsyncTaskRunner(i,daysvar);
                            runner.execute();
                        }
                    }
                    // With tasks running, the button stays hidden until the last one finishes.
                    if (taskscounter == 0) {
                        DeleteBut.setClickable(true);
                        DeleteBut.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        // Cancel Button onClick
        // Reseting whole options
        assert CancelBut != null;
        // Cancel works only on the UI state and the gathered list; a delete thread already running
        // works on its own copy and is not stopped.
        CancelBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                WhatsappImages.setChecked(false);
                WhatsappVideos.setChecked(false);
                WhatsappAudios.setChecked(false);
                WhatsappVoiceNotes.setChecked(false);
                WhatsappDocuments.setChecked(false);
                WhatsappGifs.setChecked(false);
                WhatsappImages.setEnabled(true);
                WhatsappVideos.setEnabled(true);
                WhatsappAudios.setEnabled(true);
                WhatsappVoiceNotes.setEnabled(true);
                WhatsappDocuments.setEnabled(true);
                WhatsappGifs.setEnabled(true);
                // After this, delBut is false, so the next click starts a fresh search that builds
                // a new list anyway.
                DeletingFilesList.clear();

                DeleteBut.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary)));
                DeleteBut.setImageResource(R.drawable.ic_search_white_24dp);
                CancelBut.setVisibility(View.GONE);
                findViewById(R.id.seekBar).setEnabled(false);
                findViewById(R.id.editText).setEnabled(false);
                findViewById(R.id.editText).setEnabled(true);
                findViewById(R.id.seekBar).setEnabled(true);
                delBut = false ;
            }
        });
    }

    // Asynchronous Searching Task
    private class AsyncTaskRunner extends AsyncTask<Void, String , FileList>{

        private String resp;
        /**
         * The folder id, 1 to 6, chooses both the directory listed and the Names slot used when
         * reporting an empty result.
         */
        private int folderid ;
        private int noOfDays;

        public AsyncTaskRunner(int fid,int days){
            folderid = fid ;
            noOfDays = days ;
        }

        /**
         * This runs on a worker thread. Any exception while listing becomes a null result, which
         * is reported as 0 files. That includes the NullPointerException raised when listFiles
         * returns null for a missing or unreadable folder.
         */
        @Override
        protected FileList doInBackground(Void... params) {

            FileList list ;
            try {
                list = new FileList(listOfFiles(folderid,noOfDays), folderid) ;
            } catch(Exception e) {
                e.printStackTrace();
                list = null ;
            }
            return list ;
        }

        @Override
        protected void onPostExecute(FileList result) {

            // Decrementing first means the counter reaches 0 in exactly one callback, that of
            // whichever task finishes last, in any order.
            taskscounter -- ;
            if(result != null ) {
                FileL = result ;
                // Each task appends its own line, so the report lists folders in the order their
                // tasks finished, not in checkbox order.
                outputview.setText(outputview.getText() + result.getFolderName() + ":" + Integer.toString(result.getCount()-1) +" file(s). \n");
                DeletingFilesList.add(FileL);
            } else {
                outputview.setText(outputview.getText() + Names[folderid] + ":0 file(s).\n");
            }
            // Only the last task switches to the confirm step. It shows Cancel and turns the
            // button into a red delete icon. It also locks the checkboxes and the days field, so
            // the choices can't change between search and delete.
            if (taskscounter == 0) {
                outputview.setText(outputview.getText() + "Press delete button to confirm.\n");
                FloatingActionButton CancelBut = findViewById(R.id.cb);
                FloatingActionButton DeleteBut = findViewById(R.id.floatingActionButton);
                prog.setVisibility(View.INVISIBLE);
                CancelBut.setVisibility(View.VISIBLE);
                DeleteBut.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.DeleteRed)));
                DeleteBut.setImageResource(R.drawable.ic_delete_forever_white_24dp);
                DeleteBut.setClickable(true);
                DeleteBut.setVisibility(View.VISIBLE);
                delBut = true;
                findViewById(R.id.whatsappimages).setEnabled(false);
                findViewById(R.id.whatsappaudio).setEnabled(false);
                findViewById(R.id.whatsappvideos).setEnabled(false);
                findViewById(R.id.whatsappdocuments).setEnabled(false);
                findViewById(R.id.whatsappvoicenotes).setEnabled(false);
                findViewById(R.id.whatsappgifs).setEnabled(false);
                prog.setEnabled(false);
                findViewById(R.id.editText).setEnabled(false);
            }
        }

        @Override
        protected void onPreExecute() {
            // Called during execute on the UI thread. It hides the button for each task started,
            // so the button reappears only through the last onPostExecute.
            taskscounter ++ ;
            findViewById(R.id.floatingActionButton).setVisibility(View.INVISIBLE);

        }

        @Override
        protected void onProgressUpdate(String... text) {
        }

    }
    // Checking if app has permission to open external storage
    private void askForPermission(String permission, Integer requestCode) {

        // If don't have permission so prompt the user.
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                // Both branches send the same request; no separate rationale is shown.
                ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
            } else {
                // request the permission.
                ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
            }
        }
    }
    // Feedback on the status of permission request
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The storage permission is checked by name, because askForPermission requests only that
        // one, and the arrays are empty when the request is cancelled.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, "Permission granted", Toast.LENGTH_SHORT).show();
        }
        else {
            Toast.makeText(this, "Permission denied", Toast.LENGTH_SHORT).show();
        }
    }

    // Function to get the list of files in WhatsApp folders
    public File [] listOfFiles(int folderID, int noOfDays) {

        String path;
        // Folder ids 1 to 6 map to fixed subfolders of the WhatsApp media directory on external
        // storage.
        switch (folderID)
        {
            case 1: path = Environment.getExternalStorageDirectory().toString() + "/WhatsApp/Media/WhatsApp Images/";break;
            case 2: path = Environment.getExternalStorageDirectory().toString() + "/WhatsApp/Media/WhatsApp Video/";break;
            case 3: path = Environment.getExternalStorageDirectory().toString() + "/WhatsApp/Media/WhatsApp Audio/";break;
            case 4: path = Environment.getExternalStorageDirectory().toString() + "/WhatsApp/Media/WhatsApp Voice Notes/";break;
            case 5: path = Environment.getExternalStorageDirectory().toString() + "/WhatsApp/Media/WhatsApp Documents/";break;
            case 6: path = Environment.getExternalStorageDirectory().toString() + "/WhatsApp/Media/WhatsApp Animated Gifs/";break;
            // Ids outside 1 to 6 leave path null, which makes the method return null.
            default: path = null;
                Toast.makeText(MainActivity.this, "Please choose a folder.", Toast.LENGTH_SHORT).show();break;
        }

        File[] files;
        if (path != null && !path.isEmpty())
        {
            File f = new File(path);
            // listFiles gives only the direct entries of this folder, so the search is not
            // recursive and subfolders are skipped by the directory test below.
            File[] file = f.listFiles(); // lists all files inside the directory
            int count = 0;
            // The time is captured once, so both passes compare against the same cutoff.
            Calendar now = Calendar.getInstance(); // gets the time and date when the function is called
            for (int i = 0; i < file.length; i++) {
                // With 60 days the cutoff is 5,184,000,000 ms before now, and only entries
                // strictly older than that are counted. A negative day count puts the cutoff in
                // the future, so every file matches.
                if (file[i].lastModified() < now.getTimeInMillis() - TimeUnit.DAYS.toMillis(noOfDays) && file[i].isDirectory() == false) { // if file is older than noOfDays
                    count += 1;
                }
            }
            // The first pass only counts, so the array is sized exactly, plus one extra slot that
            // stays null at the end. For example, 3 matches give a length of 4 with index 3 null.
            files = new File[count + 1] ;
            count = 0;
            // The second pass repeats the same test to fill the array in listing order.
            for (int i = 0; i < file.length; i++) {
                if (file[i].lastModified() < now.getTimeInMillis() - TimeUnit.DAYS.toMillis(noOfDays) && file[i].isDirectory() == false) { // if file is older than noOfDays
                    files [count] = file[i];
                    count += 1;
                }
            }
        }
        else
            files = null ;

        // Null comes back only for an unknown folder id; an existing folder with no old files
        // still yields a one-slot array.
        return files ;
    }
}
