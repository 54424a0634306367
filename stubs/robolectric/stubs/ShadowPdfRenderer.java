// Plain stand-in for Android's PDF renderer (android.graphics.pdf.PdfRenderer and its Page),
// which Robolectric cannot run: its native side (PdfProcessor / pdfium) is not there. It reads the
// PDF file's text: the pages in the order of the page tree (Catalog /Pages, then /Kids) and each
// page's size from its /MediaBox in points (else the nearest parent's). render draws nothing.
package stubs;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    private static final Pattern OBJECT = Pattern.compile("(\\d+)\\s+\\d+\\s+obj\\b(.*?)endobj", Pattern.DOTALL);
    private static final Pattern REF = Pattern.compile("(\\d+)\\s+\\d+\\s+R");
    private static final Pattern NUMBER = Pattern.compile("-?[\\d.]+");

    @RealObject
    private PdfRenderer realRenderer;
    private ParcelFileDescriptor input;
    private final Map<String, String> objects = new HashMap<>();
    private final List<int[]> pageSizes = new ArrayList<>();

    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        this.input = input;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        FileInputStream in = new FileInputStream(input.getFileDescriptor());
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        String text = new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1);
        if (!text.startsWith("%PDF-")) {
            throw new IOException("not a PDF");
        }
        for (Matcher m = OBJECT.matcher(text); m.find(); ) {
            objects.put(m.group(1), m.group(2));
        }
        for (String object : objects.values()) {
            Matcher pages = Pattern.compile("/Pages\\s+(\\d+)\\s+\\d+\\s+R").matcher(object);
            if (object.matches("(?s).*/Type\\s*/Catalog\\b.*") && pages.find()) {
                addPages(pages.group(1), null);
                return;
            }
        }
        throw new IOException("no page tree");
    }

    private void addPages(String number, int[] parentSize) {
        String object = objects.get(number);
        Matcher box = Pattern.compile("/MediaBox\\s*\\[([^\\]]*)\\]").matcher(object);
        int[] size = parentSize;
        if (box.find()) {
            Matcher values = NUMBER.matcher(box.group(1));
            double[] v = new double[4];
            for (int i = 0; i < 4 && values.find(); i++) {
                v[i] = Double.parseDouble(values.group());
            }
            size = new int[]{(int) (v[2] - v[0]), (int) (v[3] - v[1])};
        }
        Matcher kids = Pattern.compile("/Kids\\s*\\[([^\\]]*)\\]").matcher(object);
        if (!kids.find()) {
            pageSizes.add(size);
            return;
        }
        for (Matcher kid = REF.matcher(kids.group(1)); kid.find(); ) {
            addPages(kid.group(1), size);
        }
    }

    @Implementation
    protected int getPageCount() {
        return pageSizes.size();
    }

    /**
     * Unlike Android's PdfRenderer, this stub does not throw IllegalStateException when the
     * renderer is closed or another page is still open; it checks only the index.
     */
    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        if (index < 0 || index >= pageSizes.size()) {
            throw new IllegalArgumentException("Invalid page index");
        }
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, realRenderer), ClassParameter.from(int.class, index));
    }

    /**
     * This stub only closes the descriptor, while Android also throws IllegalStateException if the
     * renderer is already closed or a page is still open.
     */
    @Implementation
    protected void close() throws IOException {
        input.close();
    }

    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        private int[] size;

        protected void __constructor__(PdfRenderer renderer, int index) {
            size = ((ShadowPdfRenderer) Shadow.extract(renderer)).pageSizes.get(index);
        }

        @Implementation
        protected int getWidth() {
            return size[0];
        }

        @Implementation
        protected int getHeight() {
            return size[1];
        }

        /**
         * This stub draws nothing and leaves the destination bitmap unchanged, unlike Android,
         * which renders the page into it.
         */
        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
        }

        @Implementation
        protected void close() {
        }
    }
}
