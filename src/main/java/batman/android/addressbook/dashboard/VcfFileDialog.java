/*
 * Lists the .vcf files at the top level of the public Downloads folder in a dialog, hides the
 * empty-list message when any are found, and reports the full path of the tapped file.
 * onCreateView finds the list and the message and keeps the dialog, then calls loadVcfFiles to
 * fill display names and a position-to-path map in step. onActivityCreated runs after
 * onCreateView; it binds the names and, on a tap, passes the matching path to the listener before
 * dismissing.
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
import android.widget.TextView;

import batman.android.addressbook.R;
import batman.android.addressbook.support.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class VcfFileDialog extends DialogFragment {

    private String tag = "AllVCFDialog";
    private VcfFileListener listener;
    private Dialog dialog;
    private ListView listView;
    /**
     * Keys 0..fileCount-1 match fileNames indices, since both grow in the same loop step.
     */
    private HashMap<Integer,String> pathsByIndex = null;
    private ArrayList<String> fileNames = null;
    private int fileCount = 0;
    private TextView emptyView;

    public static VcfFileDialog newInstance(VcfFileListener listener) {
        VcfFileDialog dialog = new VcfFileDialog();
        dialog.setListener(listener);
        return dialog;
    }

    public static String getFileExtension(String filePath) {
        return filePath.substring(filePath.lastIndexOf(".") + 1);
    }

    /**
     * Clears and refills both collections, so repeat calls never duplicate. Only an exact,
     * case-sensitive "vcf" extension counts, so "card.VCF" is skipped.
     */
    private void loadVcfFiles() {
        fileNames = new ArrayList<>();
        pathsByIndex = new HashMap<>();
        fileCount = 0;
        File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles();
        // listFiles() returns null when the folder is missing or unreadable
        if (files == null) {
            // Returning here leaves both collections empty and the empty message as the layout set
            // it.
            return;
        }
        for (File file : files) {
            if (getFileExtension(file.toString()).equals("vcf")) {
                Logger.log(tag, "vcf file :" + file);
                String filePath = file.toString();
                pathsByIndex.put(fileCount, filePath);
                fileNames.add(filePath.substring(filePath.lastIndexOf("/") + 1));
                fileCount++;
            }
        }
        // The message is only ever hidden here; with no matches it keeps its layout visibility.
        if (fileNames != null && fileNames.size() > 0) {
            emptyView.setVisibility(View.GONE);
        }
    }

    public void setListener(VcfFileListener listener) {
        this.listener = listener;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A dialog the system recreated (e.g. after rotation) has no listener; its host is one.
        if (listener == null) {
            listener = (VcfFileListener) getActivity();
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_list_item_1, fileNames);

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tap position is a fileNames index, so it selects the matching path.
                listener.onFileSelected(pathsByIndex.get(position));
                dialog.dismiss();
                Logger.log(tag, "click : " + position);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.all_vcf_dialog, container, false);
        listView = (ListView) view.findViewById(R.id.list_vcf);
        // Must be found before loadVcfFiles, which changes its visibility.
        emptyView = (TextView) view.findViewById(R.id.tv_no_vcf);
        dialog = getDialog();
        dialog.setTitle(R.string.vcf_files);
        loadVcfFiles();
        return view;
    }

    interface VcfFileListener {
        void onFileSelected(String filePath);
    }

}
