package com.fenvevo.merchant.ui.Adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvevo.merchant.Checkouts;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.reader.api.SumUpState;
import com.fenvevo.merchant.Network.json.JsonHelperFactory;
import com.fenvevo.merchant.serverdriven.model.Screen;
import com.fenvevo.merchant.ui.Fragments.CheckoutFragmentFactory;
import com.fenvevo.merchant.ui.Fragments.ChoosePaymentTypeFragment;

import backend.Images;
import backend.PaymentBackend;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The payment-type screen of a checkout lists the types the backend sends, with the images it serves. */
@RunWith(RobolectricTestRunner.class)
public class PaymentTypeAdapterTest {

    private PaymentBackend backend;

    @Before
    public void setUp() throws Exception {
        SumUpState.init(RuntimeEnvironment.getApplication());
        backend = new PaymentBackend(8089);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    @Test
    public void listsThePaymentTypesWithTheirImages() throws Exception {
        String card = Images.of(backend).put("card-mdpi.png", png(24, 16));
        String cardLarge = Images.of(backend).put("card-xhdpi.png", png(48, 32));
        String screenData = "{\"ref\":\"choose\",\"type\":\"PAYMENT_OPTIONS\","
                + "\"title\":\"Payment\",\"buttons\":["
                + "{\"ref\":\"card\",\"name\":\"Card\"},"
                + "{\"ref\":\"cash\",\"name\":\"Cash\",\"disabled\":true}],"
                + "\"supp_info\":{\"disabled_text\":\"Cash is off\",\"images\":{"
                + "\"card\":{\"mdpi\":\"" + card + "\",\"xhdpi\":\"" + cardLarge + "\"}}}}";

        // a checkout screen of the backend's answer, shown by the fragment for its type
        Fragment screen = CheckoutFragmentFactory.createScreenFragment(
                JsonHelperFactory.getParser().parseModel(screenData, Screen.class), null);
        assertTrue(screen instanceof ChoosePaymentTypeFragment);
        ActivityController<AppCompatActivity> host = Robolectric.buildActivity(AppCompatActivity.class);
        host.get().setTheme(R.style.SumUpTheme);
        host.setup();
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, screen).commitNow();

        ListView list = screen.getView().findViewById(R.id.list_payment_types);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Cash is off", ((TextView) screen.getView().findViewById(R.id.info_label)).getText().toString());
        View cardRow = list.getAdapter().getView(0, null, list);
        View cashRow = list.getAdapter().getView(1, null, list);
        assertEquals("Card", ((TextView) cardRow.findViewById(R.id.payment_type_name)).getText().toString());
        assertEquals("Cash", ((TextView) cashRow.findViewById(R.id.payment_type_name)).getText().toString());
        assertTrue(list.getAdapter().isEnabled(0));
        assertFalse(list.getAdapter().isEnabled(1));
        assertFalse(cashRow.findViewById(R.id.payment_type_layout).isEnabled());

        // the card's image for this screen density comes from the backend; cash has none: the placeholder
        ImageView cardImage = cardRow.findViewById(R.id.payment_type_image);
        Checkouts.waitFor(() -> cardImage.getDrawable() instanceof BitmapDrawable);
        assertEquals(24, ((BitmapDrawable) cardImage.getDrawable()).getBitmap().getWidth());
        Drawable placeholder = ((ImageView) cashRow.findViewById(R.id.payment_type_image)).getDrawable();
        assertEquals(R.drawable.placeholder_payment, shadowOf(placeholder).getCreatedFromResId());
    }
}
