package com.fenvevo.merchant.ui.Fragments;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.fenvevo.merchant.R;

/**
 * Base class for simple setup UI with optional buttons.
 */
public abstract class SetupFragment extends Fragment
{
    /**
     * Value indicating that the button should not be present in the UI. Can be used both for regular and phone buttons.
     */
    protected static final int NO_SUCH_RESOURCE = -1;

    private View         mInstructionView;
    private ViewGroup    mButtonContainer;

    protected abstract View createInstructionView(final ViewGroup container);

    // null is an acceptable response from createInstructionView. In this case, no
    // instruction view is added to the UI.

    protected View getInstructionView()
    {
        return mInstructionView;
    }

    protected int getLeftButtonLayout()
    {
        return R.layout.button_setup_primary;
    }

    protected int getRightButtonLayout()
    {
        return R.layout.button_setup_primary;
    }

    /**
     * Returns the resource id for text of the left button to be displayed on the setup UI.
     * <p/>
     * The button is created using {@link #getLeftButtonLayout()}, and hooked up to {@link android.widget.Button#setOnClickListener(android.view.View.OnClickListener)} to call
     * {@link #handleLeftButtonClick()} method when tapped.
     * <p/>
     * Override this method to show the button in the UI.
     *
     * @return the resource id for text of the button to be displayed or {@code NO_SUCH_RESOURCE} if the button should not be present.
     */
    protected int getLeftButtonText()
    {
        return NO_SUCH_RESOURCE;
    }

    /**
     * Returns the resource id for text of the right button to be displayed on the setup UI.
     * <p/>
     * The button is created using {@link #getRightButtonLayout()} and hooked up to {@link android.widget.Button#setOnClickListener(android.view.View.OnClickListener)} to call
     * {@link #handleRightButtonClick()} method when tapped.
     * <p/>
     * Override this method to show additional button to the user.
     *
     * @return the resource id for text of the button to be displayed or {@code NO_SUCH_RESOURCE} if the button should not be present.
     * @see #getPhoneButtonTextOrDisable(android.app.Activity)
     */
    protected int getRightButtonText()
    {
        return NO_SUCH_RESOURCE;
    }

    /**
     * Handles clicks on the left button of the setup UI. Does nothing by default; override this method to implement custom action.
     */
    @SuppressWarnings("WeakerAccess")
    protected void handleLeftButtonClick()
    {
        // do nothing by default

        return;
    }

    @SuppressWarnings("WeakerAccess")
    protected void handleRightButtonClick()
    {
        // do nothing by default.

        return;
    }

    protected static int getPhoneButtonTextOrDisable(final Activity activity)
    {
        final PackageManager pm = activity.getPackageManager();
        if(pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY))
        {
            return R.string.sumup_btn_call_support;
        }
        else
        {
            return NO_SUCH_RESOURCE;
        }
    }

    private Button getButton(final int buttonLayout)
    {
        final LayoutInflater inflater = getActivity().getLayoutInflater();
        return (Button) inflater.inflate(buttonLayout, mButtonContainer, false);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        final View rootView = inflater.inflate(R.layout.fragment_setup, container, false);
        mInstructionView = createInstructionView(container);
        if(mInstructionView != null)
        {
            final ViewGroup instructionContainer = (ViewGroup) rootView.findViewById(R.id.container_instructions);
            instructionContainer.addView(mInstructionView);
        }

        mButtonContainer = (ViewGroup) rootView.findViewById(R.id.container_buttons);

        final int leftButtonText = getLeftButtonText();
        if(leftButtonText != NO_SUCH_RESOURCE)
        {
            final Button button = getButton(getLeftButtonLayout());
            button.setText(leftButtonText);
            button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View v)
                {
                    handleLeftButtonClick();
                }
            });

            mButtonContainer.addView(button);
        }

        final int rightButtonText = getRightButtonText();
        if(rightButtonText != NO_SUCH_RESOURCE)
        {
            final Button button = getButton(getRightButtonLayout());
            button.setText(rightButtonText);
            button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View v)
                {
                    handleRightButtonClick();
                }
            });

            mButtonContainer.addView(button);
        }
        return rootView;
    }
}
