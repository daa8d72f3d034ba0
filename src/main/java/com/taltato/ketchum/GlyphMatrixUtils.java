/*
 * Turns images, text and a circular progress graphic into flat row-major brightness arrays for a
 * square dot matrix. The matrix side comes from Common.getDeviceMatrixLength(), 0 is dark and 4095
 * is full brightness. Bitmaps are scaled, optionally rotated onto a square canvas, sampled at
 * length×length evenly spaced points, turned into gray levels and then shifted into place by
 * shiftArray. Text takes one of two routes: getLetterConfigs looks up LetterMatrix dot patterns
 * that the list overload of convertToGlyphMatrix stamps side by side, or helpers render text or
 * letter drawables into bitmaps for the bitmap route. Separate helpers grayscale, dilate and erode
 * bitmaps, and generateMatrixProgress draws a progress band with an optional arrow mask.
 */
package com.taltato.ketchum;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Range;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * All members are static. The only shared state is the typeface and the two character tables,
 * which are filled when the class loads and are only read by the methods here.
 */
public class GlyphMatrixUtils {

    private static final String TAG = "GlyphMatrixUtils";

    // 在類別中定義靜態的Typeface變數
    private static Typeface mNdot = Typeface.create("NDot55All", Typeface.NORMAL);


    /**
     * Scales the 0–255 result of rgbaToGrayscale to the matrix range; 255 × 16 = 4080, so that
     * path tops out just under MAX_BRIGHTNESS.
     */
    private static final int BRIGHTNESS_MULTIPLIER = 16;
    /**
     * Top of the brightness scale that the conversions here scale or clamp to; 0 is off.
     */
    private static final int MAX_BRIGHTNESS = 4095;

    private static final int ON = 4095;
    private static final int OFF = 0;

    /**
     * Maps punctuation and space to the word used in the resource name, so '%' is looked up as
     * letter_percent, since '%' cannot appear in an Android resource name. The built-in pattern
     * table has no entries for these characters, so they render only when such a resource exists.
     */
    private static Map<Character, String> sSpecialLetters = new HashMap<Character, String>() {
        {
            put('°', "deg");
            put(':', "colon");
            put('!', "exclamation");
            put('.', "dot");
            put('-', "dash");
            put('_', "underscore");
            put('%', "percent");
            put(' ', "space");
            put('+', "plus");
        }
    };

    /**
     * Fallback dot patterns keyed by lower-case letter or digit. Each value lists rows from top to
     * bottom, separated by commas, and each row is a string of '0' (off) and '1' (on) cells,
     * parsed by LetterMatrix.
     */
    private static Map<Character, String> sLettersMap = new HashMap<Character, String>() {
        {
            put('a', "0000,0110,1001,1111,1001,1001");
            put('b', "0000,1110,1001,1110,1001,1110");
            put('c', "0000,0111,1000,1000,1000,0111");
            put('d', "0000,1110,1001,1001,1001,1110");
            put('e', "0000,0111,1000,1110,1000,0111");
            put('f', "0000,1111,1000,1110,1000,1000");
            put('g', "0000,0111,1000,1011,1001,0111");
            put('h', "0000,1001,1001,1111,1001,1001");
            put('i', "000,111,010,010,010,111");
            put('j', "0000,0011,0001,0001,1001,0110");
            put('k', "0000,1001,1010,1100,1010,1001");
            put('l', "0000,1000,1000,1000,1000,0111");
            put('m', "00000,01010,10101,10101,10101,10101");
            put('n', "00000,10001,11001,10101,10011,10001");
            put('o', "0000,0110,1001,1001,1001,0110");
            put('p', "0000,1110,1001,1110,1000,1000");
            put('q', "0000,0110,1001,1001,1010,0101");
            put('r', "0000,1110,1001,1110,1010,1001");
            put('s', "0000,0111,1000,0110,0001,1110");
            put('t', "000,111,010,010,010,010");
            put('u', "0000,1001,1001,1001,1001,0110");
            put('v', "000,101,101,101,101,010");
            put('w', "00000,10001,10101,10101,10101,01010");
            put('x', "0000,1001,1001,0110,1001,1001");
            put('y', "0000,1001,1001,0111,0001,0110");
            put('z', "0000,1111,0001,0110,1000,1111");
            put('0', "0000,0110,1001,1001,1001,0110");
            put('1', "0000,0010,0110,1010,0010,0010");
            put('2', "0000,1110,0001,0110,1000,1111");
            put('3', "0000,1110,0001,0111,0001,1110");
            put('4', "0000,1001,1001,0111,0001,0001");
            put('5', "0000,1111,1000,1110,0001,1110");
            put('6', "0000,0110,1000,1110,1001,0110");
            put('7', "0000,1110,0001,0001,0001,0001");
            put('8', "0000,0110,1001,0110,1001,0110");
            put('9', "0000,1110,1001,1111,0001,1110");
        }
    };

    /**
     * Blank columns (or rows, when stacked vertically) between letters. Both the stamping loop and
     * getLetterMaxLength use this value, so their lengths agree.
     */
    private static final int LETTER_SPACING = 1;

    /**
     * Requires a square bitmap and a scale above 0, given in percent, so 100 keeps the size.
     * Opacity above 255 is capped and multiplies brightness by opacity/255. Each of the
     * length×length cells is sampled from a single pixel, and the result is then moved by
     * (locationX, locationY) through shiftArray.
     */
    public static int[] convertToGlyphMatrix(Bitmap bitmap, int scale, int orientation, int opacity, int locationX,int locationY,boolean isInverse, boolean isText) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        if (width != height) {
            throw new IllegalArgumentException("Image need to be square");
        }

        if (opacity > 255) {
            opacity = 255;
        }
        float scaleFactor = scale / 100f;
        if (scaleFactor <= 0) {
            throw new IllegalArgumentException("Scale should larger than 0");
        }
        int scaleWidth = (int) (width * scaleFactor);
        int scaleHeight = (int) (height * scaleFactor);

        Matrix matrix = new Matrix();
        matrix.postScale(scaleFactor, scaleFactor);
        // Scales with filtering through a Matrix, so each side becomes about width × scaleFactor;
        // for example, 100 px at scale 150 gives 150 px.
        Bitmap transformedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);

        // Rotation enlarges the canvas to the rotated bounding box so corners are not cut off.
        // Example: a 100×100 bitmap at 45° has cos = sin ≈ 0.707, so each bound is ceil(141.42) =
        // 142, and the image is redrawn centred on a 142×142 square.
        if(orientation != 0) {
            int w = transformedBitmap.getWidth();
            int h = transformedBitmap.getHeight();

            // 計算旋轉後所需的邊界
            double rad = Math.toRadians(orientation);
            double cos = Math.abs(Math.cos(rad));
            double sin = Math.abs(Math.sin(rad));

            int boundW = (int)Math.ceil(w * cos + h * sin);
            int boundH = (int)Math.ceil(w * sin + h * cos);
            int newSide = Math.max(boundW, boundH);  // 取最大邊長

            // 建立正方形畫布（背景色與原圖相同）
            Bitmap squareBitmap = Bitmap.createBitmap(newSide, newSide, transformedBitmap.getConfig());
            Canvas canvas = new Canvas(squareBitmap);

            // 以左上角像素顏色填滿背景
            int bgColor = transformedBitmap.getPixel(0, 0);
            // Pixels the rotated image does not cover take the colour of the top-left pixel of the
            // unrotated bitmap, so a uniform background stays uniform instead of turning
            // transparent.
            canvas.drawColor(bgColor);

            // 轉換圖片：先平移中心（0,0），再旋轉，再移回中心
            Matrix rotationMatrix = new Matrix();
            rotationMatrix.postTranslate(-w / 2f, -h / 2f);   // 將原圖中心移到原點
            rotationMatrix.postRotate(orientation);              // 旋轉
            rotationMatrix.postTranslate(newSide / 2f, newSide / 2f);  // 移到正方形中心

            // 繪製
            canvas.drawBitmap(transformedBitmap, rotationMatrix, null);

            transformedBitmap = squareBitmap;
        }

        // Sizes after scaling and rotation. They are compared with the input size below to decide
        // whether sampling is offset into the middle.
        int newWidth = transformedBitmap.getWidth();
        int newHeight = transformedBitmap.getHeight();

        int length = Common.getDeviceMatrixLength();
        int[] glyphArray = new int[length * length];
        for (int y = 0; y < length; y++) {
            for (int x = 0; x < length; x++) {
                int xCoord, yCoord;
                // When the working bitmap is at least as large as the input, sampling covers an
                // input-sized window centred in it. With width 100, newWidth 142 and length 25, x
                // = 12 maps to round(12×99/24) = round(49.5) = 50, plus a 21-pixel offset, giving
                // 71. Otherwise the same grid is used without an offset, so points past the
                // smaller bitmap's edge end in the catch below and stay 0.
                if (newWidth >= width) {
                    int diffWidth = (newWidth - width) / 2;
                    int diffHeight = (newHeight - height) / 2;
                    xCoord = Math.round((float) (x * (width - 1)) / (length - 1)) + diffWidth;
                    yCoord = Math.round((float) (y * (height - 1)) / (length - 1)) + diffHeight;
                } else {
                    xCoord = Math.round((float) (x * (width - 1)) / (length - 1));
                    yCoord = Math.round((float) (y * (height - 1)) / (length - 1));
                }
                try {
                    int color = transformedBitmap.getPixel(xCoord, yCoord);
                    int a = Color.alpha(color);
                    int r = Color.red(color);
                    int g = Color.green(color);
                    int b = Color.blue(color);
                    // Takes the plain mean of the three channels, scales it from 0–255 to 0–4095,
                    // then applies opacity/255. Example: gray 128 gives 128×4095/255 = 2055, and
                    // with opacity 128 that becomes 2055×128/255 = 1031. Alpha is not applied, so
                    // a transparent pixel counts by its stored colour.
                    int gray = (r + g + b) / 3;
                    int brightness = (gray * MAX_BRIGHTNESS) / 255;
                    if (opacity > 255) {
                        opacity = 255;
                    }
                    brightness = (brightness * opacity) / 255;
                    if (brightness < 0) {
                        brightness = 0;
                    }
                    if (brightness > MAX_BRIGHTNESS) {
                        brightness = MAX_BRIGHTNESS;
                    }
                    // Inversion flips only pixels with alpha 10 or more, to 4095 − brightness.
                    // Nearly transparent pixels keep their plain brightness, so a transparent
                    // background does not turn bright.
                    if(isInverse) {
                        if(a < 10) {

                            glyphArray[y * length + x] = brightness;
                        }
                        else {

                            glyphArray[y * length + x] = MAX_BRIGHTNESS - brightness;
                        }
                    }
                    else {
                        glyphArray[y * length + x] = brightness;
                    }

                    // Text mode thresholds each cell to full on or off at 1024, a quarter of full
                    // scale. The 1031 from the example above becomes 4095, while 1000 becomes 0.
                    if (isText) {
                        if (glyphArray[y * length + x] >= 1024) {
                            glyphArray[y * length + x] = MAX_BRIGHTNESS;

                        } else {
                            glyphArray[y * length + x] = 0;
                        }
                    }
                } catch (Exception e) {
                    // 座標超出圖片範圍時略過此點
                }
            }
        }

        // The shift happens after sampling, so content moved past an edge is lost rather than
        // wrapped.
        return shiftArray(glyphArray, locationX, locationY);
    }

    /**
     * Same as the overload below with no range, so every dot inside the matrix is drawn.
     */
    public static int[] convertToGlyphMatrix(List<LetterMatrix> source, int startX, int startY, boolean isVertical, int brightness) {
        return convertToGlyphMatrix(source, startX, startY, isVertical, brightness, null /* range */);
    }

    /**
     * Stamps each LetterMatrix in list order onto a fresh length×length array, starting at
     * (startX, startY). After each letter it advances by that letter's width plus LETTER_SPACING,
     * or by its height when vertical. Dots outside the matrix or outside the optional range are
     * dropped, so a range can clip moving text to a window. Brightness is given on a 0–255 scale.
     */
    public static int[] convertToGlyphMatrix(List<LetterMatrix> source, int startX, int startY, boolean isVertical, int brightness, Range range) {
        int length = Common.getDeviceMatrixLength();
        int[] glyphArray = new int[length * length];

        int adjustX = startX;
        int adjustY = startY;

        for (LetterMatrix data : source) {
            data.fillIn(glyphArray, adjustX, adjustY, length, length, isVertical, brightness, range);
            if (!isVertical) {
                adjustX += data.width + LETTER_SPACING;
            } else {
                adjustY += data.height + LETTER_SPACING;
            }
        }
        return glyphArray;
    }

    /**
     * Total extent of the text along its direction, with spacing only between letters: widths 4, 3
     * and 4 give 4 + 1 + 3 + 1 + 4 = 13. An empty list gives 0.
     */
    public static int getLetterMaxLength(List<LetterMatrix> source, boolean isVertical) {
        int length = 0;
        for (int i = 0; i < source.size(); i++) {
            if (i != 0) {
                length += LETTER_SPACING;
            }
            if (!isVertical) {
                length += source.get(i).width;
            } else {
                length += source.get(i).height;
            }
        }
        return length;
    }

    /**
     * Returns null, not an empty list, for null or empty text. For each character it tries the
     * string resource letter_<name>_<style> when a style is given, then letter_<name>, then the
     * built-in table by lower-case character. Characters found nowhere are skipped, so the list
     * can be shorter than the text, or empty.
     */
    public static List<LetterMatrix> getLetterConfigs(String text, Context context, String style) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        List<LetterMatrix> list = new ArrayList<>();
        for (int i = 0; i < text.length(); i++) {
            char character = text.charAt(i);
            String letterResName = "";
            // Punctuation uses its word from sSpecialLetters; everything else is lower-cased, so
            // upper and lower case share one pattern.
            if (sSpecialLetters.containsKey(character)) {
                letterResName = "letter_" + sSpecialLetters.get(character);
            } else {
                letterResName = "letter_" + Character.toLowerCase(character);
            }

            String config = null;
            int resId = 0;
            if (style != null && !style.isEmpty()) {
                // getIdentifier returns 0 when no resource has that name, and that 0 drives the
                // fallbacks below.
                resId = context.getResources().getIdentifier(letterResName + "_" + style, "string", context.getPackageName());
            }
            if (resId == 0) {
                resId = context.getResources().getIdentifier(letterResName, "string", context.getPackageName());
            }
            if (resId != 0) {
                config = context.getString(resId);
            } else {
                config = sLettersMap.get(Character.toLowerCase(character));
                if (config == null) {
                    continue;
                }
            }
            list.add(new LetterMatrix(config));
        }
        return list;
    }

    /**
     * Moves every cell by shiftX columns and shiftY rows into a new zeroed array. Cells pushed
     * past any edge are dropped and vacated cells stay 0. Example with length 25 and shiftX 2:
     * column 23 would move to 25, which is outside, so it disappears. The input must have exactly
     * length×length entries.
     */
    private static int[] shiftArray(int[] array, int shiftX, int shiftY) {
        final int length = Common.getDeviceMatrixLength();
        if (array == null || array.length != length * length) {
            throw new IllegalArgumentException("陣列長度必須為 width * height");
        }

        int[] newArray = new int[length * length];

        for (int i = 0; i < array.length; i++) {
            int row = i / length;
            int col = i % length;

            int newRow = row + shiftY;
            int newCol = col + shiftX;

            if (newRow >= 0 && newRow < length && newCol >= 0 && newCol < length) {
                int newIndex = newRow * length + newCol;
                newArray[newIndex] = array[i];
            }
        }

        return newArray;
    }

    /**
     * Builds a bitmap from per-character drawable resources named letter_<lower-case char>,
     * skipping characters with no drawable or with images that fail to decode. Returns null if the
     * text is empty or nothing was found. Punctuation is not translated through sSpecialLetters
     * here. Letters are placed side by side one pixel apart, vertically centred, and the strip is
     * fitted into a length×length square.
     */
    public static Bitmap createBitmapWithTextByPng(String text, Context context) {
        if (text == null || text.isEmpty()) {
            return null;
        }

        List<Bitmap> letterBitmaps = new ArrayList<>();

        for (int i = 0; i < text.length(); i++) {
            char character = text.charAt(i);

            String letterResName = "letter_" + Character.toLowerCase(character);
            int resId = context.getResources().getIdentifier(letterResName, "drawable", context.getPackageName());

            if (resId != 0) {
                Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), resId);
                if (bmp != null) {
                    letterBitmaps.add(bmp);
                }
            }
        }

        if (letterBitmaps.isEmpty()) {
            return null;
        }

        // 計算最終畫布大小
        int totalWidth = 0;
        int maxHeight = 0;
        int spacing = 1; // 這裡定義字母間隔（可調）

        for (Bitmap bmp : letterBitmaps) {
            totalWidth += bmp.getWidth();
            maxHeight = Math.max(maxHeight, bmp.getHeight());
        }

        // n bitmaps need n − 1 gaps. The list cannot be empty at this point, so the added amount
        // is never negative.
        totalWidth += spacing * (letterBitmaps.size() - 1);

        // 確保畫布寬度至少等於高度
        totalWidth = Math.max(totalWidth, maxHeight);

        // Width was raised to at least the height above, so a single narrow letter still gives a
        // canvas that is no taller than it is wide before square fitting.
        Bitmap combinedBitmap = Bitmap.createBitmap(totalWidth, maxHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(combinedBitmap);
        canvas.drawColor(Color.TRANSPARENT); // 透明背景

        int currentX = 0;

        for (Bitmap bmp : letterBitmaps) {
            // (maxHeight − h)/2 centres shorter letters vertically; integer division puts an odd
            // leftover pixel below the letter.
            canvas.drawBitmap(bmp, currentX, (maxHeight - bmp.getHeight()) / 2, null);
            currentX += bmp.getWidth() + spacing;
        }

        // 確保縮放時使用平滑處理
        return resizeAndCenterBitmap(combinedBitmap, Common.getDeviceMatrixLength());
    }

    /**
     * Scales uniformly so the longer side fills targetSize, then centres the image on a
     * transparent square. Example: a 30×10 strip fitted into 25 gets scale min(25/30, 2.5) ≈
     * 0.833, size 25×8.33 and a vertical offset of about 8.33. The output side is targetSize
     * truncated to an int.
     */
    private static Bitmap resizeAndCenterBitmap(Bitmap source, float targetSize) {
        int srcWidth = source.getWidth();
        int srcHeight = source.getHeight();

        // 計算縮放比例，保持長寬比
        float scale = Math.min(targetSize / srcWidth, targetSize / srcHeight);

        // 計算縮放後的寬高
        float newWidth = srcWidth * scale;
        float newHeight = srcHeight * scale;

        // 計算居中偏移量
        float dx = (targetSize - newWidth) / 2;
        float dy = (targetSize - newHeight) / 2;

        // 創建縮放和偏移矩陣
        Matrix m = new Matrix();
        m.postScale(scale, scale);
        m.postTranslate(dx, dy);

        // 創建新的 Bitmap
        Bitmap output = Bitmap.createBitmap(
                (int) targetSize, (int) targetSize, Bitmap.Config.ARGB_8888);

        // 繪製縮放並居中的圖片
        Canvas canvas = new Canvas(output);
        canvas.drawBitmap(source, m, new Paint(Paint.ANTI_ALIAS_FLAG));

        return output;
    }

    /**
     * 使用自定義字體創建帶有文字的位圖，並根據position參數進行裁切
     *
     * @param text 要繪製的文字
     * @param fontSize 字體大小
     * @param position 裁切位置，決定最終截取的區域
     * @return 裁切後的位圖
     */
    public static Bitmap createBitmapWithText(String text, float fontSize, int position) {
        // 創建一個畫筆
        Paint paint = new Paint();
        // Renders the text in white with the class typeface on a black bitmap, then crops a square
        // whose side is the line height plus two margins, starting at x = position. The bitmap is
        // widened to at least its height so the crop always fits, and position is clamped into [0,
        // width − side]. Example: text 100 wide and 30 high gives a 110×40 bitmap and 40-pixel
        // crops, and position 90 is pulled back to 70.
        paint.setColor(Color.WHITE);  // 設置文字顏色
        paint.setAntiAlias(true);  // 開啟抗鋸齒
        paint.setTextSize(fontSize);  // 設置字號
        paint.setTypeface(mNdot);  // 設置 Ndot 字體（如果需要）

        // 獲取字體的度量（用來測量字體的尺寸）
        Paint.FontMetrics fm = paint.getFontMetrics();

        // 測量文字的寬度和高度
        float textWidth = paint.measureText(text);
        float textHeight = fm.bottom - fm.top;

        // 創建位圖來容納文字
        int margin = 5;  // 邊距
        int originBitmapWidth = (int) (textWidth + 2 * margin);
        int originBitmapHeight = (int) (textHeight + 2 * margin);

        // 如果高度較大，將其設為寬度值，使圖片變成正方形
        if (originBitmapHeight > originBitmapWidth) {
            originBitmapWidth = originBitmapHeight;
        }

        // 創建位圖
        Bitmap bitmap = Bitmap.createBitmap(originBitmapWidth, originBitmapHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);  // 設置背景為黑色

        // 繪製文字
        float x = margin;
        // fm.top is negative, so margin − fm.top puts the baseline low enough that the tallest
        // glyph starts at the top margin.
        float y = margin - fm.top;
        canvas.drawText(text, x, y, paint);

        // 裁切位圖
        int squareSide = (int) (textHeight + 2 * margin);  // 裁切區域的邊長

        // 根據position處理裁切位置
        // 確保position在合理的範圍內
        if (position < 0) {
            position = 0;  // 如果 position 小於 0，設置為 0
        } else if (position + squareSide > bitmap.getWidth()) {
            position = bitmap.getWidth() - squareSide;  // 如果超出範圍，調整為最大有效值
        }

        // 直接裁切並回傳結果
        return Bitmap.createBitmap(bitmap, position, 0, squareSide, squareSide);
    }

    // 將 Drawable 轉換為 Bitmap
    public static Bitmap drawableToBitmap(Drawable drawable) {
        // A BitmapDrawable returns its own bitmap, so changing the result also changes the
        // drawable's image. Other drawables are drawn into a new ARGB_8888 bitmap at their
        // intrinsic size. Sizes of 0 or less, as reported by drawables without an intrinsic size,
        // become 1 so createBitmap accepts them.
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        if (width <= 0) width = 1;
        if (height <= 0) height = 1;

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    // 手動實現 Dilation
    public static Bitmap dilation(Bitmap src) {
        // 3×3 maximum filter on the red channel, treated as gray. Each output pixel becomes opaque
        // gray at the largest red value among itself and its in-bounds neighbours. It reads from
        // one pixel array and writes to another, so a single pass spreads values by at most one
        // pixel, and edge pixels simply have fewer neighbours.
        int width = src.getWidth();
        int height = src.getHeight();
        Bitmap result = Bitmap.createBitmap(width, height, src.getConfig());

        int[] pixels = new int[width * height];
        int[] newPixels = new int[width * height];

        src.getPixels(pixels, 0, width, 0, 0, width, height);

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int maxGray = 0;
                for (int j = -1; j <= 1; j++) {
                    for (int i = -1; i <= 1; i++) {
                        int nx = x + i;
                        int ny = y + j;
                        if (nx >= 0 && nx < width && ny >= 0 && ny < height) {
                            int pixel = pixels[ny * width + nx];
                            int gray = Color.red(pixel);
                            if (gray > maxGray) {
                                maxGray = gray;
                            }
                        }
                    }
                }
                newPixels[y * width + x] = Color.argb(255, maxGray, maxGray, maxGray);
            }
        }

        result.setPixels(newPixels, 0, width, 0, 0, width, height);
        return result;
    }

    // 手動實現 Erosion
    public static Bitmap erosion(Bitmap src) {
        // Mirror of dilation: takes the minimum red value of the 3×3 neighbourhood, starting from
        // 255. Dark areas grow by one pixel, and bright strokes one pixel wide disappear.
        int width = src.getWidth();
        int height = src.getHeight();
        Bitmap result = Bitmap.createBitmap(width, height, src.getConfig());

        int[] pixels = new int[width * height];
        int[] newPixels = new int[width * height];

        src.getPixels(pixels, 0, width, 0, 0, width, height);

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int minGray = 255;
                for (int j = -1; j <= 1; j++) {
                    for (int i = -1; i <= 1; i++) {
                        int nx = x + i;
                        int ny = y + j;
                        if (nx >= 0 && nx < width && ny >= 0 && ny < height) {
                            int pixel = pixels[ny * width + nx];
                            int gray = Color.red(pixel);
                            if (gray < minGray) {
                                minGray = gray;
                            }
                        }
                    }
                }
                newPixels[y * width + x] = Color.argb(255, minGray, minGray, minGray);
            }
        }

        result.setPixels(newPixels, 0, width, 0, 0, width, height);
        return result;
    }

    /**
     * Maps every pixel through rgbaToGrayscale and writes the 0–255 gray level (brightness ÷
     * BRIGHTNESS_MULTIPLIER) into an RGB_565 bitmap, which has no alpha. getPixels yields packed
     * ARGB ints, whose bits 16–23, 8–15 and 0–7 are the red, green and blue that rgbaToGrayscale
     * reads.
     */
    public static Bitmap toGrayscaleBitmap(Bitmap source, int blackPoint) {
        int width = source.getWidth();
        int height = source.getHeight();
        Bitmap grayBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        int[] pixels = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            int rgba = pixels[i];
            int grayValue = rgbaToGrayscale(rgba, blackPoint) / BRIGHTNESS_MULTIPLIER;
            pixels[i] = Color.rgb(grayValue, grayValue, grayValue);
        }
        grayBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return grayBitmap;
    }

    /**
     * Takes the raw pixel bytes from bitmapToByteBuffer and reads them four bytes at a time as
     * big-endian ints, ByteBuffer's default order. ARGB_8888 stores the bytes R, G, B, A, so each
     * int is shifted right by 8 to put red, green and blue where rgbaToGrayscale reads them. The
     * results fill a width×height array, and entries the buffer does not reach stay 0.
     */
    public static int[] toGrayscaleArray(Bitmap source, int blackPoint) {
        int width = source.getWidth();
        int height = source.getHeight();
        ByteBuffer buffer = bitmapToByteBuffer(source);
        IntBuffer intBuffer = buffer.asIntBuffer();
        int[] outputBuffer = new int[width * height];
        int index = 0;
        while (intBuffer.hasRemaining()) {
            int value = intBuffer.get();
            outputBuffer[index++] = rgbaToGrayscale(value >>> 8, blackPoint);
        }
        return outputBuffer;
    }

    /**
     * Computes the weighted luma 0.299R + 0.587G + 0.114B in integer thousandths, subtracts
     * blackPoint, clamps to 0–255 and multiplies by BRIGHTNESS_MULTIPLIER, so results run from 0
     * to 4080. Example: all channels 200 with blackPoint 40 gives 200 − 40 = 160, then 2560. The
     * top eight bits are ignored.
     */
    private static int rgbaToGrayscale(int rgba, int blackPoint) {
        int red = (rgba >> 16) & 0xFF;
        int green = (rgba >> 8) & 0xFF;
        int blue = rgba & 0xFF;

        int gray = (red * 299 + green * 587 + blue * 114) / 1000;
        gray -= blackPoint;

        // 確保值範圍在 0 到 255 之間，並轉為亮度範圍
        return Math.max(0, Math.min(255, gray) * BRIGHTNESS_MULTIPLIER);
    }


    /**
     * The buffer is sized by getByteCount so the whole pixel copy fits. rewind moves the position
     * back to 0 after copyPixelsToBuffer advanced it; without it, readers would find nothing
     * remaining.
     */
    private static ByteBuffer bitmapToByteBuffer(Bitmap bitmap) {
        ByteBuffer buffer = ByteBuffer.allocate(bitmap.getByteCount());
        bitmap.copyPixelsToBuffer(buffer);
        buffer.rewind();
        return buffer;
    }

    /**
     * Dot pattern of one character: its width and height in cells, plus the lit cells as (column,
     * row) points with row 0 at the top.
     */
    public static class LetterMatrix {
        public int width;
        public int height;
        public List<Point> dots = new ArrayList<>();

        public LetterMatrix(String config) {
            // Width comes from the first row alone and height from the number of rows. For
            // example, "000,111,010" gives width 3, height 3 and dots (0,1), (1,1), (2,1), (1,2).
            // Only '1' lights a cell.
            String[] split = config.split(",");
            if (split.length > 0) {
                width = split[0].length();
                height = split.length;

                for (int i = 0; i < split.length; i++) {
                    for (int j = 0; j < split[i].length(); j++) {
                        if ('1' == split[i].charAt(j)) {
                            dots.add(new Point(j, i));
                        }
                    }
                }
            }
        }

        /**
         * Writes brightness into the cells of the lit dots, offset by (startX, startY). Unlit
         * cells are left untouched, so a letter overlays earlier content. A dot is dropped when it
         * falls outside maxWidth×maxHeight or, with a range, when its x (horizontal) or y
         * (vertical) is not in that range. The row stride is maxHeight, which equals maxWidth for
         * the square arrays built above.
         */
        public void fillIn(int[] glyphArray, int startX, int startY, int maxWidth, int maxHeight, boolean isVertical, int brightness, Range range) {
            for (Point dot : dots) {
                int newX = startX + dot.x;
                int newY = startY + dot.y;

                boolean inRange = true;
                if (range != null) {
                    if (!isVertical) {
                        inRange = range.contains(newX);
                    } else {
                        inRange = range.contains(newY);
                    }
                }

                if (newX < maxWidth && newY < maxHeight && newX >= 0 && newY >= 0 && inRange) {
                    // Scales 0–255 to 0–4095: 255 gives 4095 and 128 gives 4095×128/255 = 2055.
                    int brightnessValue = MAX_BRIGHTNESS * brightness / 255;
                    glyphArray[newY * maxHeight + newX] = brightnessValue;
                }
            }
        }
    }

    /**
     * 生成一個一維灰階陣列 (Matrix Progress)，箭頭位置與進度相同。
     *
     * @param size            邊長 N（輸出大小 N×N，取行優先展平）
     * @param penWidth        進度線寬（像素），夾在 1~size
     * @param progressPct     0~100：圓內水平進度線的完成百分比
     * @param leftToRight     進度累進方向：true=左→右；false=右→左
     * @param arrowMask       箭頭點陣（非 0 為亮），可為 null 表示不畫箭頭
     * @return                    長度 N*N 的一維陣列（索引 = y*N + x，y 由上到下）
     */
    public static int[] generateMatrixProgress(
            int size,
            int penWidth,
            int progressPct,
            boolean leftToRight,
            int[][] arrowMask)
    {
        // Both percentages go through the same floor formula, so with equal values the arrow sits
        // over the last lit column.
        return generateMatrixProgress(size, penWidth, progressPct, leftToRight, progressPct, arrowMask);
    }

    /**
     * Draws a horizontal band of penWidth rows through the centre of a size×size grid, limited to
     * a circle of radius (size−1)/2 plus half a pixel. In each band row, the outermost cell on
     * each side is set to 0, a lit run covers progressPct percent from the start side, and a
     * checkerboard fills the rest. An arrow mask is then drawn above the band at arrowPct along
     * the same inner span. Values are 0 or 4095, and cells outside the band and arrow stay 0.
     */
    public static int[] generateMatrixProgress(
            int size,
            int penWidth,
            int progressPct,
            boolean leftToRight,
            int arrowPct,
            int[][] arrowMask)
    {
        if (size <= 0) throw new IllegalArgumentException("size must be > 0");
        // Out-of-range inputs are clamped rather than rejected: the pen width to 1–size and both
        // percentages to 0–100.
        penWidth = clamp(penWidth, 1, size);
        progressPct = clamp(progressPct, 0, 100);
        arrowPct = clamp(arrowPct, 0, 100);

        int[] out = new int[size * size];
        // 幾何
        final float cx = (size - 1) / 2.0f;     // 幾何中心 X
        final float cy = (size - 1) / 2.0f;     // 幾何中心 Y
        final float R  = (size - 1) / 2.0f;     // 幾何外半徑
        // Example for size 25: centre and radius are 12 and Rtol2 = 12.5² = 156.25, so a cell
        // counts as inside when its squared distance from the centre is at most 156.25. With
        // penWidth 3, halfT = 1.5.
        final float Rtol2 = (R + 0.5f) * (R + 0.5f); // 外徑容差平方
        final float halfT = (penWidth - 1) / 2.0f + 0.5f; // 線寬一半(含半像素)
        int margin = 1;

        // 進度線所佔的列範圍（以中心列為準）
        int yTop = Math.max(0, (int) Math.ceil(cy - halfT));
        // The band covers rows ceil(cy − halfT) to floor(cy + halfT), clipped to the grid. For
        // size 25 with penWidth 3 that is rows 11 to 13, and with penWidth 1 it is row 12 only.
        int yBot = Math.min(size - 1, (int) Math.floor(cy + halfT));

        // 1) 逐列畫進度線（每列找圓的左右交點）
        for (int y = yTop; y <= yBot; y++) {
            // Each band row gets its own chord of the circle: the leftmost and rightmost x with (x
            // − cx)² ≤ Rtol2 − dy². For size 25, row 12 gives maxDx = 12.5 and outer cells 0 and
            // 24.
            float dy = y - cy;
            float dy2 = dy * dy;
            if (dy2 > Rtol2) continue;

            // x = cx ± sqrt(Rtol2 - dy^2)
            float maxDx = (float) Math.sqrt(Math.max(0.0f, Rtol2 - dy2));
            int xOuterLeft  = (int) Math.ceil(cx - maxDx);
            int xOuterRight = (int) Math.floor(cx + maxDx);
            if (xOuterRight < xOuterLeft) continue;

            // The inner span excludes the two outer cells, which are set to 0. Because cx − maxDx
            // ≥ −0.5 and cx + maxDx ≤ size − 0.5, the outer cells lie in 0..size−1, so the inner
            // span never leaves the grid and the fill loops below need no bounds checks.
            int xInnerLeft  = xOuterLeft + 1;
            int xInnerRight = xOuterRight -1;
            if(xInnerRight < xInnerLeft) continue;

            // 畫內側線寬（按比例累進）
            int innerMin = xInnerLeft;
            int innerMax = xInnerRight;
            int innerLen = (innerMax - innerMin + 1);

            // The fill length is the floor of the percentage of the inner span. The small epsilon
            // absorbs float error when the product should be a whole number, and 100 is
            // special-cased to the full span. Example: innerLen 23 at 50% gives floor(11.5) = 11
            // cells.
            int fillCount = (progressPct == 100)
                    ? innerLen
                    : (int) Math.floor(innerLen * (progressPct / 100.0f) + 1e-6f);
            fillCount = clamp(fillCount, 0, innerLen);

            int fillStartX, fillEndX;
            // In the example, left-to-right fills cells 1..11, and right-to-left fills the same
            // count ending at innerMax, i.e. 13..23.
            if (leftToRight) {
                // 左→右累進：從左內緣開始
                fillStartX = innerMin;
                fillEndX   = innerMin + fillCount - 1;
            } else {
                // 右→左累進：從右內緣向左
                fillStartX = innerMax - fillCount + 1;
                fillEndX   = innerMax;
            }

            // 1-a) 外緣左右各一點清為 0
            // 左側
            for (int x = xOuterLeft; x < Math.min(xOuterLeft + margin, size); x++) {
                if(x >=0 ) out[y * size + x] = OFF;

            }
            // 右側
            for (int x = Math.max(xOuterRight - margin + 1, 0); x <= xOuterRight; x++) {
                if(x < size) out[y * size + x] = OFF;
            }

            // 1-b) 填充內側線（水平線填充）
            if (fillCount == 0) {
                // 全未填：畫黑白相間的 Chessboard pattern作為未完成區
                for (int x = innerMin; x <= innerMax; x++) {
                    // 棋盤規則：((x - innerMin) + (y - yTop)) 為偶數 -> 亮；奇數 -> 暗
                    int parity = ((x - innerMin) + (y - yTop)) & 1;
                    // Parity is counted from innerMin and yTop, so the top-left inner cell of the
                    // band is always lit and adjacent rows are offset by one.
                    out[y * size + x] = (parity == 0) ? ON : OFF;
                }
            } else if (fillCount == innerLen) {
                // 全填：全亮
                for (int x = innerMin; x <= innerMax; x++) {
                    out[y * size + x] = ON;
                }
            } else {
                // 有部分填充：填充段全亮，其餘為棋盤格
                int s = Math.min(fillStartX, fillEndX);
                // s and e are already in order by construction; min and max keep the three loops
                // valid in either direction, giving checkerboard, lit run, checkerboard from left
                // to right.
                int e = Math.max(fillStartX, fillEndX);

                // 填充段之前（棋盤格）
                for (int x = innerMin; x < s; x++) {
                    int parity = ((x - innerMin) + (y - yTop)) & 1;
                    out[y * size + x] = (parity == 0) ? ON : OFF;
                }
                // 填充段
                for (int x = s; x <= e; x++) {
                    out[y * size + x] = ON;
                }
                // 填充段之後（棋盤格）
                for (int x = e + 1; x <= innerMax; x++) {
                    int parity = ((x - innerMin) + (y - yTop)) & 1;
                    out[y * size + x] = (parity == 0) ? ON : OFF;
                }
            }
        }

        // 2) 畫箭頭：依 arrowMask 點陣放在進度線上方，
        //    x 位置依 arrowPct 沿進度方向決定
        if (arrowMask != null && arrowMask.length > 0 && arrowMask[0] != null && arrowMask[0].length > 0) {
            // The mask size comes from the first row, so every row must have at least aw entries.
            int ah = arrowMask.length;
            int aw = arrowMask[0].length;

            // 以中心列（夾在進度線列範圍內）求出內側線的左右端點
            int yRef = Math.max(yTop, Math.min(Math.round(cy), yBot));

            // The reference row is the band row nearest the centre, where the chord is widest. For
            // size 25 it is row 12, with inner span 1..23.
            float dy = yRef - cy;
            float dy2 = dy * dy;
            if (dy2 <= Rtol2) {
                float maxDx = (float) Math.sqrt(Math.max(0.0f, Rtol2 - dy2));
                int xOuterLeftIn  = (int) Math.ceil(cx - maxDx);
                int xOuterRightIn = (int) Math.floor(cx + maxDx);

                int xInnerLeft  = xOuterLeftIn + 1;
                int xInnerRight = xOuterRightIn - 1;
                if (xInnerRight >= xInnerLeft) {
                    int innerLen = (xInnerRight - xInnerLeft + 1);
                    // Uses the same formula as fillCount, so the arrow tracks the fill exactly
                    // when the percentages match.
                    int arrowSeg = (arrowPct == 100)
                            ? (innerLen)
                            : (int)Math.floor(innerLen * (arrowPct / 100.0f) + 1e-6f);
                    arrowSeg = clamp(arrowSeg, 0, innerLen );

                    // Example for inner span 1..23, left-to-right: 0% puts the arrow at 1, 50%
                    // gives arrowSeg 11 and x = 1 + 11 − 1 = 11, the last lit column, and 100%
                    // puts it at 23.
                    int xCarrot;
                    if (arrowSeg == 0) {
                        // 0%：箭頭在最新點，即進度條繪製的起始點（依方向決定）
                        xCarrot = leftToRight ? xInnerLeft : xInnerRight;
                    } else if (arrowSeg == innerLen ) {

                        // 100%：箭頭在 *進度線末端*（不要繼續往前走）
                        xCarrot = leftToRight ? xInnerRight : xInnerLeft;
                    } else {
                        // 中間的比例：沿進度方向前進 arrowSeg 個點（相對進度線方向）
                        xCarrot = leftToRight ? (xInnerLeft + arrowSeg - 1) : (xInnerRight - arrowSeg + 1);
                    }

                    // 箭頭底部放在進度線上方兩列，水平以 xCarrot 為中心
                    int baseRow = yTop - 2;

                    // 放置箭頭；若沒放下也不越界
                    if (baseRow >= 0) {
                        // The mask is centred on xCarrot, left of centre for even widths, and its
                        // bottom row sits on baseRow, which leaves row yTop − 1 blank between
                        // arrow and band. Example: a 5×5 mask at xCarrot 11 with yTop 11 covers
                        // columns 9–13 and rows 5–9. Mask cells that fall off the grid or outside
                        // the circle are skipped one by one.
                        int arrowLeft = xCarrot - aw / 2;
                        int arrowTop = baseRow - (ah - 1);
                        for (int ay = 0; ay < ah; ay++) {
                            int yy = arrowTop + ay;
                            if (yy < 0 || yy >= size) continue;
                            float dyy = yy - cy;
                            float dyy2 = dyy * dyy;
                            int rowBase = yy * size;
                            for (int ax = 0; ax < aw; ax++) {
                                if (arrowMask[ay][ax] == 0) continue;
                                int xx = arrowLeft + ax;
                                if (xx < 0 || xx >= size) continue;

                                // 僅在外徑圓內畫（圓外的點略過）
                                float dxx = xx - cx;
                                if (dxx * dxx + dyy2 > Rtol2) continue;

                                // Zero mask cells are skipped rather than written, so they never
                                // clear what is already there.
                                out[rowBase + xx] = ON; // 亮（白）
                            }
                        }
                    }
                }
            }
        }

        return out;
    }

    // === 取得圓環在某列 y 的資訊 ===

    // 取得圓在某列 y 的左右端點。
    // 回傳 null 表示此列完全不相交。
    private static int[] circleSpanAtRow(int size, float cx, float cy, float Rtol2, int y) {
        // Returns the chord of the tolerance circle on row y as {left, right}, clipped to
        // 0..size−1. Returns null when the row misses the circle or the chord lies wholly outside
        // the grid. Rounding is the same ceil/floor used by the inline chord code in
        // generateMatrixProgress.
        float dy = y - cy;
        float dy2 = dy * dy;
        if (dy2 > Rtol2) return null;

        // x = cx ± sqrt(Rtol2 - dy^2)
        float maxDx = (float) Math.sqrt(Math.max(0.0f, Rtol2 - dy2));
        int xLeft  = (int) Math.ceil(cx - maxDx);        // 向內取整以避免越界
        int xRight = (int) Math.floor(cx + maxDx);

        // 夾在 [0, size-1]
        if (xRight < 0 || xLeft > size - 1) return null;
        xLeft = Math.max(0, xLeft);
        xRight = Math.min(size - 1, xRight);
        return new int[]{xLeft, xRight};
    }

    /**
     * Expects lo ≤ hi. The penWidth clamp to 1..size satisfies this because size was checked to be
     * at least 1.
     */
    private static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    /**
     * Arrow masks for generateMatrixProgress list rows from top to bottom, and nonzero cells are
     * lit. This one has two rows of three columns.
     */
    public static final int[][] ARROW_3x2 = {
            {1, 0, 1},
            {0, 1, 0}
    };

    /**
     * Five rows of five columns; aw / 2 = 2, so its middle column lines up with xCarrot.
     */
    public static final int[][] ARROW_5x6 = {
            {0,0,1,0,0},
            {0,0,1,0,0},
            {1,0,1,0,1},
            {0,1,0,1,0},
            {0,0,1,0,0}
    };


}
