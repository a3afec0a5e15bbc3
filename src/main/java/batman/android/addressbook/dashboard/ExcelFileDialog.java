/*
 * Lists the .xls files at the top level of the public Downloads folder in a dialog and reports the
 * full path of the tapped one. onCreateView finds the list and keeps the dialog, then calls
 * loadExcelFiles. That method fills two parallel structures: display names for the adapter and a
 * map from position to path. onActivityCreated runs after onCreateView; it binds the names, and on
 * a tap it passes the matching path to the listener and dismisses.
 */
package batman.android.addressbook.dashboard;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import batman.android.addressbook.R;
import batman.android.addressbook.support.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class ExcelFileDialog extends DialogFragment {

    private String tag = "AllExcelDialog";
    private ExcelFileListener listener;
    private Dialog dialog;
    private ListView listView;
    /**
     * Keys 0..fileCount-1 line up with fileNames indices because both are filled in the same loop
     * step.
     */
    private HashMap<Integer,String> pathsByIndex = null;
    private ArrayList<String> fileNames = null;
    private int fileCount = 0;

    public static ExcelFileDialog newInstance(ExcelFileListener listener) {
        ExcelFileDialog dialog = new ExcelFileDialog();
        dialog.setListener(listener);
        return dialog;
    }

    /**
     * Returns the text after the last dot. With no dot, lastIndexOf gives -1 and the whole string
     * comes back, e.g. "a.b.xls" gives "xls" and "notes" gives "notes".
     */
    public static String getFileExtension(String filePath) {
        return filePath.substring(filePath.lastIndexOf(".") + 1);
    }

    /**
     * Rebuilds both collections on each call, so entries never duplicate. The match is exact and
     * case-sensitive, so "book.XLS" and "book.xlsx" are skipped.
     */
    private void loadExcelFiles() {
        fileNames = new ArrayList<>();
        pathsByIndex = new HashMap<>();
        fileCount = 0;
        File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles();
        // listFiles() returns null when the folder is missing or unreadable
        if (files == null) {
            // Both collections stay empty, so the adapter gets an empty list rather than null.
            return;
        }
        for (File file : files) {
            if (getFileExtension(file.toString()).equals("xls")) {
                Logger.log(tag, "excel file :" + file);
                String filePath = file.toString();
                pathsByIndex.put(fileCount, filePath);
                // Keeps the part after the last '/', e.g. ".../Download/book.xls" shows as
                // "book.xls".
                fileNames.add(filePath.substring(filePath.lastIndexOf("/") + 1));
                fileCount++;
            }
        }
    }

    public void setListener(ExcelFileListener listener) {
        this.listener = listener;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A dialog the system recreated (e.g. after rotation) has no listener; its host is one.
        if (listener == null) {
            listener = (ExcelFileListener) getActivity();
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_list_item_1, fileNames);

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                listener.onFileSelected(pathsByIndex.get(position));
                dialog.dismiss();
                Logger.log(tag, "click : " + position);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.all_excel_dialog, container, false);
        listView = (ListView) view.findViewById(R.id.list_excel);
        dialog = getDialog();
        dialog.setTitle(R.string.excel_files);
        loadExcelFiles();
        return view;
    }

    interface ExcelFileListener {
        void onFileSelected(String filePath);
    }

}
