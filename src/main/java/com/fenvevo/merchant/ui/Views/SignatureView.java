package com.fenvevo.merchant.ui.Views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.serverdriven.model.SignatureData;
import com.fenvevo.merchant.ui.animations.AnimationFactory;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The signature page: the card holder, amount, card and legal text, and a pad the customer signs
 * on with a finger. The signature is handed on as the strokes' points (JSON) or as a picture.
 */
public class SignatureView extends FrameLayout {

    public interface ChangeListener {
        void onSignatureChanged(SignatureView signatureView);
    }

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private final List<List<float[]>> mStrokes = new ArrayList<>();
    private ChangeListener mChangeListener;
    private ViewAnimator mViewAnimator;
    private MenuItem mConfirmItem;
    private MenuItem mCancelLegalItem;

    public SignatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    public void setOnChangeListener(ChangeListener listener) {
        mChangeListener = listener;
    }

    public void inflateViewForSignatureType(SignatureData.Type type) {
        removeAllViews();
        LayoutInflater.from(getContext()).inflate(R.layout.view_signature, this, true);
    }

    public void setCardHolderName(String name) {
        ((TextView) findViewById(R.id.signature_card_holder)).setText(name);
    }

    public void setAmount(String amount) {
        ((TextView) findViewById(R.id.signature_amount)).setText(amount);
    }

    public void setCardSchemeLogoUrl(String url) {
        if (url != null && url.startsWith("http")) {
            CoreState.Instance().get(ImageLoader.class).displayImage(url, (ImageView) findViewById(R.id.signature_card_scheme_logo));
        }
    }

    public void setCardNumber(String cardNumber) {
        ((TextView) findViewById(R.id.signature_card_number)).setText(cardNumber);
    }

    public void setLegalText(String legalText) {
        ((TextView) findViewById(R.id.signature_legal_text)).setText(legalText);
    }

    public void setParceladosText(String text) {
        ((TextView) findViewById(R.id.signature_parcelados)).setText(text);
    }

    /**
     * Shows the short legal text; when there is a full text, tapping the short one turns the page
     * to it, and the menu offers to go back instead of confirming.
     */
    public void setShortLegalText(String shortLegalText, boolean hasFullText) {
        TextView view = (TextView) findViewById(R.id.signature_legal_text);
        view.setText(shortLegalText);
        if (hasFullText) {
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnimationFactory.flipTransition(mViewAnimator, AnimationFactory.FlipDirection.LEFT_RIGHT);
                    mConfirmItem.setVisible(false);
                    mCancelLegalItem.setVisible(true);
                }
            });
        }
    }

    public void setViewAnimator(ViewAnimator viewAnimator) {
        mViewAnimator = viewAnimator;
    }

    public void setConfirmItem(MenuItem confirmItem) {
        mConfirmItem = confirmItem;
    }

    public void setCancelLegalItem(MenuItem cancelLegalItem) {
        mCancelLegalItem = cancelLegalItem;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        float[] point = {event.getX(), event.getY()};
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mStrokes.add(new ArrayList<float[]>());
                mPath.moveTo(point[0], point[1]);
                break;
            case MotionEvent.ACTION_MOVE:
                mPath.lineTo(point[0], point[1]);
                break;
            case MotionEvent.ACTION_UP:
                mPath.lineTo(point[0], point[1]);
                break;
            default:
                return true;
        }
        mStrokes.get(mStrokes.size() - 1).add(point);
        invalidate();
        if (event.getAction() == MotionEvent.ACTION_UP && mChangeListener != null) {
            mChangeListener.onSignatureChanged(this);
        }
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        canvas.drawPath(mPath, mPaint);
    }

    public Bitmap getSignatureAsBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawPath(mPath, mPaint);
        return bitmap;
    }

    /**
     * The signature as {"width", "height", "strokes": [[[x, y], ...], ...]}, or null while nothing
     * is drawn.
     */
    public JSONObject toJson() {
        if (mStrokes.isEmpty()) {
            return null;
        }
        try {
            JSONArray strokes = new JSONArray();
            for (List<float[]> stroke : mStrokes) {
                JSONArray points = new JSONArray();
                for (float[] point : stroke) {
                    points.put(new JSONArray().put((double) point[0]).put((double) point[1]));
                }
                strokes.put(points);
            }
            return new JSONObject().put("width", getWidth()).put("height", getHeight()).put("strokes", strokes);
        } catch (JSONException e) {
            return null;
        }
    }
}
