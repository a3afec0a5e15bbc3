/*
 * Lists the .vcf files found directly in the public Downloads folder and returns the full path of
 * the one the user taps. onCreateView binds the views and scans the folder into vcfNames and
 * vcfPaths. onActivityCreated then builds the adapter from vcfNames and handles taps, so the scan
 * must come first. The listener comes from newInstance, or from the host activity after the system
 * recreates the fragment. The no-files text is hidden only when the scan finds at least one file.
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
import android.widget.TextView;

import batman.android.addressbook.R;
import batman.android.addressbooks.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class VcfFilesDialog extends DialogFragment {
    private String TAG = "AllVCFDialog";
    private Dialog dialog;
    /**
     * Maps a row position to a full path. The keys run 0, 1, 2… in the order names are added to
     * vcfNames.
     */
    private HashMap<Integer, String> vcfPaths = null;
    private ArrayList<String> vcfNames = null;
    private ListView vcfList;
    private int vcfCount = 0;
    private VcfFileListener listener;
    private TextView noVcfText;

    public static VcfFilesDialog newInstance(VcfFileListener listener) {
        VcfFilesDialog vcfDialog = new VcfFilesDialog();
        vcfDialog.setListener(listener);
        return vcfDialog;
    }

    /**
     * Returns the text after the last dot, for example "x/card.vcf" gives "vcf". Without a dot the
     * whole string comes back, since -1 + 1 is 0.
     */
    public static String getFileExtension(String fileName) {
        return fileName.substring(fileName.lastIndexOf(".") + 1);
    }

    /**
     * The collections and the count are reset first, so a second scan replaces the results of the
     * first.
     */
    private void loadVcfFiles() {
        vcfNames = new ArrayList<>();
        vcfPaths = new HashMap<>();
        vcfCount = 0;
        File downLoadFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File[] files = downLoadFolder.listFiles();
        // listFiles() returns null when the folder can't be read
        if (files == null) {
            // This return skips the visibility update, so the no-files text keeps its layout
            // state.
            return;
        }
        for (File element : files) {
            // The match is exact and case-sensitive, so "CARD.VCF" is not listed.
            if (getFileExtension(element.toString()).equals("vcf")) {
                Logger.d(TAG, "vcf file :" + element);
                String filePath = element.toString();
                vcfPaths.put(vcfCount, filePath);
                // Only the part after the last slash is shown: "/storage/Download/card.vcf" shows
                // as "card.vcf".
                vcfNames.add(filePath.substring(filePath.lastIndexOf("/") + 1));
                vcfCount++;
            }
        }
        // The message disappears only when at least one file matched. With zero matches it keeps
        // whatever visibility the layout gives it.
        if (vcfNames != null && vcfNames.size() > 0) {
            noVcfText.setVisibility(View.GONE);
        }
    }

    public void setListener(VcfFileListener listener) {
        this.listener = listener;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Recreated by the system (e.g. on rotation), the dialog has no listener: its activity is one
        if (listener == null) {
            listener = (VcfFileListener) getActivity();
        }
        ArrayAdapter adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1,
                vcfNames);
        vcfList.setAdapter(adapter);
        vcfList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position is the key stored for that file during the scan.
                listener.onVcfFileSelected(vcfPaths.get(position));
                dialog.dismiss();
                Logger.d(TAG, "click : " + position);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = layoutInflater.inflate(R.layout.all_vcf_dialog, viewGroup, false);
        vcfList = (ListView) view.findViewById(R.id.list_vcf);
        // This must be bound before loadVcfFiles, which changes its visibility.
        noVcfText = (TextView) view.findViewById(R.id.tv_no_vcf);
        dialog = getDialog();
        dialog.setTitle(R.string.vcf_files);
        loadVcfFiles();
        return view;
    }

    interface VcfFileListener {
        void onVcfFileSelected(String vcfFile);
    }
}
