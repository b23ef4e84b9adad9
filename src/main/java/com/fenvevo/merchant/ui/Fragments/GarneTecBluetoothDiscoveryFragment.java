/*
 * Abstract setup screen that lets the user pick one of the Bluetooth devices a subclass reports as
 * scanned. The instruction view is a pager with one page per device, and only the first page's
 * step is marked to show the front. Pressing Connect passes the device at the pager's current
 * position to the subclass through onBluetoothDeviceSelected. Because getScannedDevices is read
 * again on Connect, it must return the same list, in the same order, that built the pages.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenvevo.merchant.R;
import com.fenvevo.merchant.helpers.ScannedGarneTecBluetoothDevice;
import com.fenvevo.merchant.ui.Views.SetupPagerView;
import com.fenvevo.readerlib.model.ReaderType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public abstract class GarneTecBluetoothDiscoveryFragment extends GarneTecSetupFragment {
    protected SetupPagerView mSetupPagerView;

    public GarneTecBluetoothDiscoveryFragment() {
        super();
    }

    public abstract List<ScannedGarneTecBluetoothDevice> getScannedDevices();
    protected abstract void onBluetoothDeviceSelected(ScannedGarneTecBluetoothDevice bluetoothDevice);

    @Override
    protected View createInstructionView(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View v = inflater.inflate(R.layout.instruction_setup_pager, parent, false);

        mSetupPagerView = (SetupPagerView) v.findViewById(R.id.setup_pager);

        // createSteps can be overridden, and a null result leaves the pager without an adapter.
        List<GarneTecOverlayStep> steps = createSteps(getScannedDevices());

        if (steps != null) {
            // The page fragments belong to the host activity's support fragment manager, so the
            // context must be a FragmentActivity.
            FragmentManager fm = ((FragmentActivity) getContext()).getSupportFragmentManager();
            mSetupPagerView.setAdapter(new GarneTecOverlayPagerAdapter(fm, steps));
        }

        return v;
    }

    protected List<GarneTecOverlayStep> createSteps(List<ScannedGarneTecBluetoothDevice> scannedDevices) {
        List<GarneTecOverlayStep> steps = new ArrayList<>();

        // Example: three devices give three steps, the first with showFront true and the other two
        // false; an empty list gives no pages.
        for (int i = 0; i < scannedDevices.size(); i++) {
            steps.add(new GarneTecOverlayStep(getReaderType(), scannedDevices.get(i), i == 0 ? true : false));
        }

        return steps;
    }

    @Override
    protected int getLeftButtonText() {
        return R.string.sumup_btn_rescan;
    }

    @Override
    protected int getRightButtonText() {
        return R.string.sumup_btn_connect;
    }

    @Override
    protected int getLeftButtonLayout() {
        return R.layout.button_setup_tertiary;
    }

    @Override
    protected void handleRightButtonClick() {
        // The pager position is used directly as an index into the scanned list, so positions
        // match devices only while that list is unchanged since the pages were built.
        int curPosition = mSetupPagerView.getPosition();
        onBluetoothDeviceSelected(getScannedDevices().get(curPosition));
    }

    /**
     * Data for one page: the reader type, the device and whether the front is shown; it is
     * Serializable and passed whole to GarneTecOverlayPageFragment.newInstance.
     */
    static class GarneTecOverlayStep implements Serializable {
        ReaderType mReaderType;
        ScannedGarneTecBluetoothDevice mScannedDevice;
        boolean mShowFront;

        GarneTecOverlayStep(ReaderType readerType, ScannedGarneTecBluetoothDevice serial, boolean showFront) {
            this.mReaderType = readerType;
            this.mScannedDevice = serial;
            this.mShowFront = showFront;
        }

        public ReaderType getReaderType() {
            return mReaderType;
        }

        public ScannedGarneTecBluetoothDevice getScannedDevice() {
            return mScannedDevice;
        }

        public boolean isShowFront() {
            return mShowFront;
        }
    }

    /**
     * Non-static inner class, so getText can use the fragment's getString.
     */
    public class GarneTecOverlayPagerAdapter extends SetupPagerView.StepAdapter {

        private List<GarneTecOverlayStep> mSteps;

        public GarneTecOverlayPagerAdapter(FragmentManager fm, List<GarneTecOverlayStep> steps) {
            super(fm);
            this.mSteps = steps;
        }

        public void setSteps(List<GarneTecOverlayStep> steps) {
            mSteps = steps;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mSteps.size();
        }

        @Override
        public Fragment getItem(int i) {
            return GarneTecOverlayPageFragment.newInstance(mSteps.get(i));
        }

        @Override
        public String getText(int i) {
            // Every page gets the same text; with more than one step the multiple-devices string
            // and a space come before the select string.
            String select = getString(R.string.sumup_pp_setup_select_bt_device);
            String multiSelect = mSteps.size() > 1 ? getString(R.string.sumup_pp_setup_multiple_devices) + " " + select : select;

            return multiSelect;
        }
    }

}
