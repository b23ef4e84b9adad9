package pdftext;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import k4.k_2;

/**
 * Collects positioned text, line and image items from a PDF document.
 */
public class PdfTextExtractor
{
    public static class ItemInfo {
        String text;
        float x, y, width, height;
        Bitmap image;
        ItemInfo() {
        }
        @Override
        public String toString() {
            return "ItemInfo{"+"text='"+text+'\''+", x="+x+", y="+y+", w="+width+", h="+height+'}';
        }

        public ItemInfo(String text, float x, float y, float width, float height, String image) {
            this.text = text;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.image = decodeImage(image);
        }
    }

    private final List<ItemInfo> textItems = new ArrayList<ItemInfo>();
    private final List<ItemInfo> imageItems = new ArrayList<ItemInfo>();
    private final List<ItemInfo> lineItems = new ArrayList<ItemInfo>();
    float totalHeight = 0;

    public PdfTextExtractor(Context ctx) {
        c5.c_2.b(ctx);
    }

    private void processPages(p4.c_2 document) throws IOException
    {
        g4.b_2 printer = new ContentStripper();
        int pageNum = 0;
        for (Object page : document.m())
        {
            p4.e_2 pd = (p4.e_2)page;
            totalHeight += pd.k().e();
            pageNum++;
            String patern = "\n\nProcessing page: " + (pageNum) +
                    "\n---------------------------------";
            System.out.println(patern);
            printer.q(pd);
        }
    }

    private void processDocument(p4.c_2 document) throws IOException
    {
        // collect the text items; the written text itself is discarded
        extractText(document);

        processPages(document);

        document.close();
    }

    private void extractText(final p4.c_2 document) throws IOException
    {
        b5.b_2 stripper = new ItemCollector();
        stripper.u0(true);
        stripper.v0(0);
        stripper.t0(document.h());
        stripper.L0(document, new OutputStreamWriter(new ByteArrayOutputStream()));
    }

    public class ItemCollector extends b5.b_2 {
        float yOffset = 0;
        public ItemCollector() throws IOException {
            super();
        }

        @Override
        protected void E0() throws IOException {
            super.E0();
            yOffset += f().k().e();
        }

        @Override
        protected void K0(String text, List<b5.c_2> textRenderInfos) {
            ItemInfo item = new ItemInfo();
            item.text = text;
            item.x = textRenderInfos.get(0).o();
            item.y = textRenderInfos.get(0).r() + yOffset;
            item.width = textRenderInfos.get(textRenderInfos.size()-1).o() + textRenderInfos.get(textRenderInfos.size()-1).k()
                    - item.x;
            item.height = textRenderInfos.get(0).g();
            textItems.add(item);
        }
    }

    public static Bitmap decodeImage(String encodedImage) {
        try {
            byte[] decode = Base64.decode(encodedImage, Base64.URL_SAFE | Base64.NO_WRAP);
            return BitmapFactory.decodeByteArray(decode, 0, decode
                    .length);
        } catch (Exception e) {
            return null;
        }
    }

    public void processStream(FileInputStream fis) throws IOException {
        processDocument(p4.c_2.s(fis));
    }

    /**
     * @return the collected text, line and image items
     */
    public List<ItemInfo> getItems() {
        List<ItemInfo> out = new ArrayList<ItemInfo>();
        out.addAll(textItems);
        out.addAll(lineItems);
        out.addAll(imageItems);
        return out;
    }

    class ContentStripper extends g4.b_2
    {
        public ContentStripper() {
            a(new i4.a_2());
            a(new h4.a_2());
            a(new i4.e_2());
            a(new i4.d_2());
            a(new i4.c_2());
            a(new i4.f_2());
        }

        @Override
        protected void o(h4.c_2 operator, List<k4.b_2> operands)
                throws IOException
        {
            String name = operator.b();
            if ("Do".equals(name))
            {
                k4.i_2 objectName = (k4.i_2) operands.get(0);
                u4.d_2 xobject = i().l(objectName);
                if( xobject instanceof y4.b_2)
                {
                    y4.b_2 image = (y4.b_2)xobject;
                    int imageWidth = image.b();
                    int imageHeight = image.c();

                    System.out.println("\nImage [" + objectName.S() + "]");

                    c5.b_2 ctm_new = h().b();

                    float x = ctm_new.n();
                    float y = ctm_new.o();
                    float imageXScale = ctm_new.g();
                    float imageYScale = ctm_new.i();
                    System.out.println("position in PDF = " + x + ", " + y + " in user space units");
                    System.out.println("raw image size  = " + imageWidth + ", " + imageHeight + " in pixels");
                    System.out.println("displayed size  = " + imageXScale + ", " + imageYScale + " in user space units");

                    ItemInfo item = new ItemInfo();
                    item.image = image.o();
                    item.x = x;
                    item.y = totalHeight - y - imageYScale;
                    item.width = imageXScale;
                    item.height = imageYScale;
                    imageItems.add(item);
                }
                else if(xobject instanceof x4.a_2)
                {
                    D((x4.a_2)xobject);
                }
                else
                {
                    System.out.println(""+xobject);
                }
            }
            else if ("l".equals(name))
            {
                k_2 x = (k_2) operands.get(0);
                k_2 y = (k_2) operands.get(1);

                c5.b_2 ctm_new = h().b();

                ItemInfo item = new ItemInfo();
                item.text = null;
                item.x = x.N();
                item.y = totalHeight - y.N() * ctm_new.f();
                lineItems.add(item);
            }
            else {
                super.o(operator, operands);
            }
        }

    }
}
