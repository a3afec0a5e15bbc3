/*
 * Lists the .xls files found directly in the public Downloads folder and returns the full path of
 * the one the user taps. onCreateView scans the folder into excelNames and excelPaths.
 * onActivityCreated runs after it and builds the list adapter from excelNames, so this order must
 * hold. The listener comes from newInstance, or from the host activity when the system has
 * recreated the fragment without it. A tap reports the path and dismisses the dialog.
 */
package batman.android.addressbooks.dashboard;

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
import batman.android.addressbooks.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class ExcelFilesDialog extends DialogFragment {
    private String TAG = "AllExcelDialog";
    private Dialog dialog;
    /**
     * Maps a list position to a full file path. The keys are 0, 1, 2… in the same order that names
     * are added to excelNames, so a row index finds its path directly.
     */
    private HashMap<Integer, String> excelPaths = null;
    private ArrayList<String> excelNames = null;
    private ListView excelList;
    private int excelCount = 0;
    private ExcelFileListener listener;

    public static ExcelFilesDialog newInstance(ExcelFileListener listener) {
        ExcelFilesDialog excelDialog = new ExcelFilesDialog();
        excelDialog.setListener(listener);
        return excelDialog;
    }

    /**
     * Returns the text after the last dot. For "/x/Download/a.b.xls" this gives "xls". A name with
     * no dot returns the whole string, since lastIndexOf gives -1 and -1 + 1 is 0.
     */
    public static String getFileExtension(String fileName) {
        return fileName.substring(fileName.lastIndexOf(".") + 1);
    }

    /**
     * Each call starts from empty collections and a zero count, so scanning again never leaves
     * entries from an earlier scan.
     */
    private void loadExcelFiles() {
        excelNames = new ArrayList<>();
        excelPaths = new HashMap<>();
        excelCount = 0;
        File downLoadFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File[] files = downLoadFolder.listFiles();
        // listFiles() returns null when the folder can't be read
        if (files == null) {
            // The lists stay empty in this case, so the dialog shows no rows.
            return;
        }
        for (File element : files) {
            // The match is exact and case-sensitive: "BOOK.XLS" and "book.xlsx" are both skipped.
            if (getFileExtension(element.toString()).equals("xls")) {
                Logger.d(TAG, "excel file :" + element);
                String filePath = element.toString();
                excelPaths.put(excelCount, filePath);
                // The display name is the part after the last slash: "/storage/Download/book.xls"
                // shows as "book.xls".
                excelNames.add(filePath.substring(filePath.lastIndexOf("/") + 1));
                excelCount++;
            }
        }
    }

    public void setListener(ExcelFileListener listener) {
        this.listener = listener;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Recreated by the system (e.g. on rotation), the dialog has no listener: its activity is one
        if (listener == null) {
            listener = (ExcelFileListener) getActivity();
        }
        ArrayAdapter adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1,
                excelNames);
        excelList.setAdapter(adapter);
        excelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position equals the key stored for that file during the scan.
                listener.onExcelFileSelected(excelPaths.get(position));
                dialog.dismiss();
                Logger.d(TAG, "click : " + position);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = layoutInflater.inflate(R.layout.all_excel_dialog, viewGroup, false);
        excelList = (ListView) view.findViewById(R.id.list_excel);
        dialog = getDialog();
        dialog.setTitle(R.string.excel_files);
        loadExcelFiles();
        return view;
    }

    interface ExcelFileListener {
        void onExcelFileSelected(String excelFile);
    }
}
