/*
 * Loads a packed sprite archive from a pair of resources and draws multi-part, animated sprites
 * from it. load must run first: it fills the static index tables (section offsets, two ints of
 * source data per sprite, and the part sets). loadFrame then fills a Vector with image ids and a
 * frame sequence, and reference-counts those images so that updateImageRefs decodes only the ones
 * in use from the second resource and frees the rest. Drawing runs drawFrame, then drawParts, then
 * drawSprite: each part is unpacked into a sprite id and an offset, an image is chosen (sometimes
 * a recoloured or palette-patched copy), and a clipped, possibly rotated region is blitted.
 */
package game;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteBank {
    /**
     * Decoded images indexed by image id; an entry is null until updateImageRefs loads it, and is
     * set back to null when its reference count drops to zero or below.
     */
    public static Image[] images;
    /**
     * Per-image reference counts kept as bytes; loadFrame raises them and clearFrame lowers them.
     */
    private static byte[] imageRefCounts;
    /**
     * Index sections read by load. Section 3 holds the byte offsets of the images in resource (1,
     * 1), and its length sizes images. Section 4 holds the offset of each frame slot in resource
     * (1, 0), and its length sizes frameSlots.
     */
    private static int[][] sectionTable;
    /**
     * Two ints per sprite. The first packs the image id in bits 24-31 and the source x and y, each
     * biased by 2048, in bits 12-23 and 0-11. The second packs the transform in bits 24-31 and the
     * width and height in bits 12-23 and 0-11.
     */
    private static int[] spriteInfo;
    /**
     * Part sets: each int packs a sprite id in bits 20-30 and dx and dy, each biased by 512, in
     * bits 10-19 and 0-9.
     */
    private static int[][] frameParts;
    public static Vector[] frameSlots;
    public static Image specialImage;
    public static Image altImage;
    public static Image overlayImage;
    public static Image cursorImage;
    public static Image iconImage;
    public static Image[] pulseImages = new Image[2];
    /**
     * Taken from the first pixel of the first image passed to recolor, and kept from then on
     * unless that pixel is 0.
     */
    private static int transparentColor;

    public static void load() {
        DataInputStream stream = null;

        try {
            // The top byte of the header gives the section count, and each section is a
            // short-counted int array.
            stream = new DataInputStream(GameScreen.openPairResource(1, 0));
            int header = stream.readInt();
            sectionTable = new int[header >> 24][];

            int i;
            for (i = 0; i < sectionTable.length; ++i) {
                sectionTable[i] = (int[]) ((int[]) readArray(stream, 0, 1));
            }

            images = new Image[sectionTable[3].length];
            imageRefCounts = new byte[images.length];
            frameSlots = new Vector[sectionTable[4].length];

            for (i = 0; i < frameSlots.length; ++i) {
                frameSlots[i] = new Vector();
            }

            // A string and four arrays are read only to move the stream past them.
            stream.readUTF();
            readArray(stream, 0, 0);
            readArray(stream, 0, 1);
            readArray(stream, 0, 1);
            readArray(stream, 0, 2);
            i = stream.readShort();
            // Sized for two ints per sprite, so readArray takes the count from here instead of
            // reading a short.
            spriteInfo = new int[i << 1];
            spriteInfo = (int[]) ((int[]) readArray(stream, spriteInfo.length, 1));
            i = stream.readShort();
            frameParts = new int[i][];

            for (int j = 0; j < i; ++j) {
                frameParts[j] = (int[]) ((int[]) readArray(stream, 0, 1));
            }
        } catch (Exception e) {
        } finally {
            try {
                stream.close();
            } catch (Exception ignored) {
            }

        }

    }

    // type: 0 = strings, 1 = ints, 2 = shorts, 3 = bytes; a non-positive count is read from the stream
    private static Object readArray(DataInputStream stream, int count, int type) throws Exception {
        // A stored count that is zero or negative yields null rather than an empty array.
        if (count <= 0) {
            count = stream.readShort();
        }

        if (count <= 0) {
            return null;
        } else {
            String[] strings;
            int i;
            switch (type) {
                case 0:
                    strings = new String[count];

                    for (i = 0; i < count; ++i) {
                        strings[i] = stream.readUTF();
                    }

                    return strings;
                case 1:
                    int[] ints = new int[count];

                    for (i = 0; i < count; ++i) {
                        ints[i] = stream.readInt();
                    }

                    return ints;
                case 2:
                    short[] shorts = new short[count];

                    for (i = 0; i < count; ++i) {
                        shorts[i] = stream.readShort();
                    }

                    return shorts;
                case 3:
                    byte[] bytes = new byte[count];
                    stream.readFully(bytes);
                    return bytes;
                default:
                    return null;
            }
        }
    }

    /**
     * Unions the centred rectangles of the chosen parts and returns {width, height}. A partIndex
     * below zero takes every part, and negative packed entries are skipped. It returns null if the
     * frame is not loaded, if the part set is empty, or if partIndex is past its end.
     */
    public static short[] getFrameSize(Vector frame, int x, int y, int frameIndex, int partIndex) {
        short[] bounds = new short[]{0, 0, 0, 0};
        if (frame.size() < 2) {
            return null;
        } else {
            short[] sequence = (short[]) ((short[]) frame.elementAt(1));
            // frameIndex wraps around the sequence; for example, index 7 on a 3-entry sequence
            // selects entry 1.
            int[] partSet = new int[]{sequence[frameIndex % sequence.length]};
            int[] parts = frameParts[partSet[0]];
            if (parts.length <= 0) {
                return null;
            } else if (partIndex > parts.length - 1) {
                return null;
            } else {
                for (int i = 0; i < parts.length; ++i) {
                    if ((partIndex < 0 || i == partIndex) && parts[i] >= 0) {
                        // Example: the part (5 << 20) | (522 << 10) | 500 gives sprite 5, dx 10
                        // and dy -12.
                        int spriteId = parts[i] >> 20 & 2047;
                        int dx = (parts[i] >> 10 & 1023) - 512;
                        int dy = (parts[i] & 1023) - 512;
                        short[] partBounds = new short[4];
                        computeBounds(x + dx, y + dy, spriteId, partBounds);
                        // An all-zero box is taken to mean nothing has been collected yet, so a
                        // part whose box really is all zeros is overwritten by the next one.
                        if (bounds[0] == 0 && bounds[1] == 0 && bounds[2] == 0 && bounds[3] == 0) {
                            bounds[0] = partBounds[0];
                            bounds[2] = partBounds[2];
                            bounds[1] = partBounds[1];
                            bounds[3] = partBounds[3];
                        } else {
                            bounds[0] = (short) Math.min(partBounds[0], bounds[0]);
                            bounds[2] = (short) Math.max(partBounds[2], bounds[2]);
                            bounds[1] = (short) Math.min(partBounds[1], bounds[1]);
                            bounds[3] = (short) Math.max(partBounds[3], bounds[3]);
                        }
                    }
                }

                return new short[]{(short) (bounds[2] - bounds[0]), (short) (bounds[3] - bounds[1])};
            }
        }
    }

    /**
     * Writes left, top, right and bottom for a sprite centred at x, y. For example, width 20 and
     * height 11 at (50, 40) give 40, 35, 60, 46, because height >> 1 is 5.
     */
    private static void computeBounds(int x, int y, int spriteId, short[] out) {
        int offset = spriteId << 1;
        int width = spriteInfo[offset + 1] >> 12 & 4095;
        int height = spriteInfo[offset + 1] & 4095;
        out[0] = (short) (x - (width >> 1));
        out[1] = (short) (y - (height >> 1));
        out[2] = (short) (out[0] + width);
        out[3] = (short) (out[1] + height);
    }

    public static boolean loadFrame(int slot, Vector frame, boolean loadImages) {
        // Disabled slots leave the frame untouched and report false.
        if (!GameScreen.frameSlotEnabled[slot]) {
            return false;
        } else {
            // Clearing first releases the references held by the frame's previous contents before
            // new ones are taken.
            clearFrame(frame);
            short[] imageIds = null;
            DataInputStream stream = new DataInputStream(GameScreen.openPairResource(1, 0));

            try {
                // Section 4 gives the byte offset of this slot's data: a short-counted image id
                // list, then a short-counted sequence of part set ids.
                stream.skip((long) sectionTable[4][slot]);
                imageIds = (short[]) ((short[]) readArray(stream, 0, 2));
                short[] sequence = (short[]) ((short[]) readArray(stream, 0, 2));
                // Element 0 (image ids) and element 1 (sequence) are the layout that clearFrame,
                // drawFrame and getFrameSize read back.
                frame.addElement(imageIds);
                frame.addElement(sequence);
            } catch (Exception e) {
            } finally {
                try {
                    stream.close();
                } catch (Exception ignored) {
                }

            }

            // This runs even if the read failed; imageIds is then null, so no counts change and
            // true is still returned. Mode 3 also loads missing images, while mode 1 only counts.
            updateImageRefs(imageIds, loadImages ? 3 : 1);
            return true;
        }
    }

    public static void clearFrame(Vector frame) {
        if (frame.size() > 0) {
            // Mode 2 releases the old ids and frees every image whose count has reached zero or
            // below.
            updateImageRefs((short[]) ((short[]) frame.elementAt(0)), 2);
        }

        frame.removeAllElements();
    }

    // mode bit 1 adds references, otherwise they are released; bit 2 frees unused images,
    // and mode 3 also loads the images that are referenced but missing
    public static void updateImageRefs(short[] imageIds, int mode) {
        int i;
        short id;
        if (imageIds != null) {
            for (i = 0; i < imageIds.length; ++i) {
                // Ids outside the images table are ignored.
                if ((id = imageIds[i]) >= 0 && id < images.length) {
                    if ((mode & 1) != 0) {
                        ++imageRefCounts[id];
                    } else {
                        --imageRefCounts[id];
                    }
                }
            }
        }

        if ((mode & 2) != 0) {
            // i now counts the images that are referenced but not yet decoded, which decides
            // whether resource (1, 1) is opened at all.
            i = 0;

            for (int j = 0; j < imageRefCounts.length; ++j) {
                if (imageRefCounts[j] <= 0) {
                    images[j] = null;
                } else if (images[j] == null) {
                    ++i;
                }
            }

            if (i > 0 && mode == 3) {
                DataInputStream stream = null;

                try {
                    stream = new DataInputStream(GameScreen.openPairResource(1, 1));
                    // The stream is walked forward once in image-id order; each image that is not
                    // needed is skipped by the gap between its offset and the next one.
                    stream.skipBytes(sectionTable[3][0]);

                    for (id = 0; id < imageRefCounts.length; ++id) {
                        if (imageRefCounts[id] > 0 && images[id] == null) {
                            // Each stored image starts with a short byte length, followed by the
                            // encoded data.
                            int size = stream.readShort();
                            byte[] data = new byte[size];
                            stream.readFully(data);
                            images[id] = Image.createImage(data, 0, size);
                            switch (id) {
                                case 1:
                                    // recolor with alpha 0: mode 1 keeps only the pixels that
                                    // match transparentColor, making this copy; mode 0 then makes
                                    // exactly those pixels transparent in the main image.
                                    altImage = recolor(images[id], 0, 1);
                                    images[id] = recolor(images[id], 0, 0);
                                    break;
                                case 29:
                                    specialImage = recolor(images[id], 0, 1);
                                    images[id] = recolor(images[id], 0, 0);
                                    break;
                                case 40:
                                    // The image for id 40 has already been decoded from data, so
                                    // patching the palette bytes in place only affects the copy
                                    // created after it. The other palette-patched ids work the
                                    // same way.
                                    patchPalette(data, GameScreen.readNumberedBytes(10));
                                    iconImage = Image.createImage(data, 0, size);
                                    break;
                                case 41:
                                    patchPalette(data, GameScreen.readNumberedBytes(8));
                                    // Both pulse copies come from the same buffer; the second
                                    // patch overwrites the first palette before decoding again.
                                    pulseImages[0] = Image.createImage(data, 0, size);
                                    patchPalette(data, GameScreen.readNumberedBytes(9));
                                    pulseImages[1] = Image.createImage(data, 0, size);
                                    break;
                                case 42:
                                    patchPalette(data, GameScreen.readNumberedBytes(4));
                                    cursorImage = Image.createImage(data, 0, size);
                                    break;
                                case 53:
                                    patchPalette(data, GameScreen.readNumberedBytes(5));
                                    overlayImage = Image.createImage(data, 0, size);
                            }
                        } else if (id + 1 < imageRefCounts.length) {
                            stream.skipBytes(sectionTable[3][id + 1] - sectionTable[3][id]);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        stream.close();
                    } catch (Exception ignored) {
                    }

                }
            }
        }

    }

    /**
     * Fills the interior, then lays border parts along the edges and finally the four corners on
     * top. Top, bottom, left and right edges use parts 4, 6, 5 and 7; the top-left, top-right,
     * bottom-right and bottom-left corners use parts 0 to 3. Edge copies stop one step short of
     * each corner.
     */
    public static void drawPanel(Graphics g, Vector border, int x, int y, int width, int height, int color, int frameIndex, int stepX, int stepY, boolean tiled, int insetX, int insetY) {
        int dx;
        int dy;
        if (tiled) {
            // When tiled, slot 54 is repeated over an interior clipped by the insets. The clip is
            // afterwards reset to the full 176 by 220 area, not to whatever clip was set before.
            Renderer.setClip(g, x + insetX, y + insetY, width - insetX * 2, height - insetY * 2);

            for (dx = 0; dx < width; dx += stepX) {
                for (dy = 0; dy < height; dy += stepY) {
                    drawFrame(g, frameSlots[54], x + dx, y + dy, 0, 0, null, 20);
                }
            }

            Renderer.setClip(g, 0, 0, 176, 220);
        } else {
            g.setColor(color);
            g.fillRect(x + insetX, y + insetY, width - (insetX << 1), height - (insetY << 1));
        }

        for (dx = stepX; dx < width - stepX; dx += stepX) {
            // Anchor 20 matches none of drawSprite's anchor cases, so each part stays centred on
            // its point.
            drawFrame(g, border, x + dx, y, frameIndex, 4, null, 20);
            drawFrame(g, border, x + dx, y + height, frameIndex, 6, null, 20);
        }

        for (dy = stepY; dy < height - stepY; dy += stepY) {
            drawFrame(g, border, x, y + dy, frameIndex, 5, null, 20);
            drawFrame(g, border, x + width, y + dy, frameIndex, 7, null, 20);
        }

        drawFrame(g, border, x, y, frameIndex, 0, null, 20);
        drawFrame(g, border, x + width, y, frameIndex, 1, null, 20);
        drawFrame(g, border, x + width, y + height, frameIndex, 2, null, 20);
        drawFrame(g, border, x, y + height, frameIndex, 3, null, 20);
    }

    // Finds the PNG "PLTE" chunk and overwrites its data and CRC with the given bytes
    private static byte[] patchPalette(byte[] png, byte[] palette) {
        int chunkStart = 0;
        int length = png.length;

        int i;
        for (i = 0; i < length; ++i) {
            // The four bytes spell the chunk type. A match at index 0 is treated the same as no
            // match.
            if (png[i] == 80 && png[i + 1] == 76 && png[i + 2] == 84 && png[i + 3] == 69) {
                chunkStart = i;
                break;
            }
        }

        if (chunkStart == 0) {
            return null;
        } else {
            // Reads the big-endian length that precedes the type, with 4 added to its low byte.
            // This count is how many palette bytes are copied over the chunk data and the CRC that
            // follows it.
            i = (png[chunkStart - 4] & 255) << 24 | (png[chunkStart - 3] & 255) << 16 | (png[chunkStart - 2] & 255) << 8 | (png[chunkStart - 1] & 255) + 4;

            for (int j = 0; j < i; ++j) {
                png[chunkStart + 4 + j] = palette[j];
            }

            return png;
        }
    }

    /**
     * Rewrites the alpha of either the pixels equal to transparentColor (mode 0) or all other
     * pixels (mode 1) to alpha times old alpha over 256. For example, alpha 0 turns 0xFF00FF00
     * into 0x0000FF00.
     */
    private static Image recolor(Image image, int alpha, int mode) {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = new int[width * height];

        try {
            image.getRGB(pixels, 0, width, 0, 0, width, height);
            if (transparentColor == 0) {
                transparentColor = pixels[0];
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        for (int i = 0; i < pixels.length; ++i) {
            int pixel = pixels[i];
            switch (mode) {
                case 0:
                    if (transparentColor == pixel) {
                        pixels[i] = pixel & 16777215 | alpha * (pixel >> 24 & 255) >> 8 << 24;
                    }
                    break;
                case 1:
                    if (transparentColor != pixel) {
                        pixels[i] = pixel & 16777215 | alpha * (pixel >> 24 & 255) >> 8 << 24;
                    }
            }
        }

        // The last argument makes the new image keep the rewritten alpha channel.
        return Image.createRGBImage(pixels, width, height, true);
    }

    /**
     * Draws entry frameIndex of a loaded frame; partIndex below zero draws every part, otherwise
     * only that part. Returns false if the frame has fewer than two elements.
     */
    public static boolean drawFrame(Graphics g, Vector frame, int x, int y, int frameIndex, int partIndex, short[] state, int anchor) {
        if (frame.size() < 2) {
            return false;
        } else {
            short[] sequence = (short[]) ((short[]) frame.elementAt(1));
            return drawParts(g, sequence, x, y, frameIndex, partIndex, state, anchor);
        }
    }

    /**
     * Draws part set id centred at x, y.
     */
    public static boolean drawFrame(Graphics g, int id, int x, int y) {
        return drawFrame(g, id, 0, x, y, null);
    }

    /**
     * The id is wrapped as a one-entry sequence, so frameIndex always selects it. All of its parts
     * are drawn with anchor 0.
     */
    public static boolean drawFrame(Graphics g, int id, int frameIndex, int x, int y, short[] state) {
        return drawParts(g, new short[]{(short) id}, x, y, frameIndex, -1, state, 0);
    }

    /**
     * Returns the length of the frame's sequence, or -1 before it has been loaded.
     */
    public static int getPartCount(Vector frame) {
        if (frame.size() < 2) {
            return -1;
        } else {
            short[] sequence = (short[]) ((short[]) frame.elementAt(1));
            return sequence.length;
        }
    }

    private static boolean drawParts(Graphics g, short[] sequence, int x, int y, int frameIndex, int partIndex, short[] state, int anchor) {
        int[] partSet = new int[]{sequence[frameIndex % sequence.length]};
        int[] parts = frameParts[partSet[0]];
        int missed = 0;

        for (int i = 0; i < parts.length; ++i) {
            if (partIndex < 0 || i == partIndex) {
                int spriteId = parts[i] >> 20 & 2047;
                int dx = (parts[i] >> 10 & 1023) - 512;
                int dy = (parts[i] & 1023) - 512;
                // The image id comes from the top byte of the sprite's first info int.
                int imageId = spriteInfo[spriteId << 1] >> 24 & 255;
                boolean drawn;
                // Some image ids are swapped for their recoloured or palette-patched copies,
                // depending on game flags, the renderer's tint or the state array.
                if (GameScreen.timedEffectActive && imageId == 29 && state != null && state[0] != 1) {
                    drawn = drawSprite(g, spriteId, specialImage, x + dx, y + dy, 0, 176, 220, anchor);
                } else if (imageId == 53 && Renderer.currentTint == 5) {
                    drawn = drawSprite(g, spriteId, overlayImage, x + dx, y + dy, 0, 176, 220, anchor);
                } else if (imageId == 42 && Renderer.currentTint == 4) {
                    drawn = drawSprite(g, spriteId, cursorImage, x + dx, y + dy, 0, 176, 220, anchor);
                } else if (imageId == 41 && (Renderer.currentTint == 8 || Renderer.currentTint == 9)) {
                    drawn = drawSprite(g, spriteId, pulseImages[Renderer.currentTint - 8], x + dx, y + dy, 0, 176, 220, anchor);
                } else if (imageId == 40 && Renderer.currentTint == 10) {
                    drawn = drawSprite(g, spriteId, iconImage, x + dx, y + dy, 0, 176, 220, anchor);
                } else if (GameScreen.finished && imageId == 1) {
                    drawn = drawSprite(g, spriteId, altImage, x + dx, y + dy, 0, 176, 220, anchor);
                } else if (imageId >= 62 && imageId <= 65) {
                    // Image ids 62 to 65 are culled against a 216 by 264 area rather than the 176
                    // by 220 screen.
                    drawn = drawSprite(g, spriteId, images[imageId], x + dx, y + dy, 0, 216, 264, anchor);
                } else {
                    drawn = drawSprite(g, spriteId, images[imageId], x + dx, y + dy, 0, 176, 220, anchor);
                }

                if (!drawn) {
                    ++missed;
                }
            }
        }

        // False only when every part of the set went undrawn. With a single partIndex on a set of
        // more than one part, at most one miss is counted, so the result is true.
        if (parts != null && missed == parts.length) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns false when the image is null, the size is empty, or the centred box lies entirely
     * outside 0..clipWidth by 0..clipHeight. Otherwise it draws and returns true.
     */
    private static boolean drawSprite(Graphics g, int spriteId, Image image, int x, int y, int srcOffsetX, int clipWidth, int clipHeight, int anchor) {
        if (image == null) {
            return false;
        } else {
            spriteId <<= 1;
            // Example: a first info int of (2058 << 12) | 2078 gives a source x of 10 and a source
            // y of 30.
            int srcX = (spriteInfo[spriteId] >> 12 & 4095) - 2048 + srcOffsetX;
            int srcY = (spriteInfo[spriteId] & 4095) - 2048;
            int transform = spriteInfo[spriteId + 1] >> 24 & 255;
            int w = spriteInfo[spriteId + 1] >> 12 & 4095;
            int h = spriteInfo[spriteId + 1] & 4095;
            // The sprite is centred on x, y before the anchor offsets are added on top.
            x -= w >> 1;
            y -= h >> 1;
            int left = x;
            int top = y;
            int right = w + left;
            int bottom = h + top;
            if (right <= left || bottom <= top) {
                return false;
            } else if (left < clipWidth && top < clipHeight) {
                if (right > 0 && bottom > 0) {
                    // A negative source origin trims the region and moves the destination by the
                    // same amount, so the visible pixels stay in place.
                    if (srcX < 0) {
                        w += srcX;
                        x -= srcX;
                        srcX = 0;
                    }

                    if (srcY < 0) {
                        h += srcY;
                        y -= srcY;
                        srcY = 0;
                    }

                    // The region is clamped so that drawRegion never reads past the image edge.
                    if (srcX + w > image.getWidth()) {
                        w = image.getWidth() - srcX;
                    }

                    if (srcY + h > image.getHeight()) {
                        h = image.getHeight() - srcY;
                    }

                    int offX = 0;
                    int offY = 0;
                    // Anchor values not listed here, such as 0 or 20, add no offset.
                    switch (anchor) {
                        case 3:
                            offX = -w >> 1;
                            offY = -h >> 1;
                            break;
                        case 10:
                            offX = -w;
                            offY = -h >> 1;
                            break;
                        case 17:
                            offX = -w >> 1;
                            break;
                        case 24:
                            offX = -w;
                            break;
                        case 33:
                            offX = -w >> 1;
                            offY = -h;
                            break;
                        case 36:
                            offY = -h;
                            break;
                        case 40:
                            offX = -w;
                            offY = -h;
                    }

                    // Transforms 1 to 5 map to the drawRegion transforms for rotate 270, rotate
                    // 180, rotate 90, mirror, and mirror rotate 180. Any other value draws nothing
                    // but still returns true.
                    switch (transform) {
                        case 0:
                            g.drawRegion(image, srcX, srcY, w, h, 0, x + offX, y + offY, 20);
                            break;
                        case 1:
                            // A quarter turn swaps width and height, so the corner moves by half
                            // the difference to keep the centre. For example, w 20 and h 10 move x
                            // by +5 and y by -5.
                            g.drawRegion(image, srcX, srcY, w, h, 6, x + (w - h) / 2 + offX, y + (h - w) / 2 + offY, 20);
                            break;
                        case 2:
                            g.drawRegion(image, srcX, srcY, w, h, 3, x + offX, y + offY, 20);
                            break;
                        case 3:
                            g.drawRegion(image, srcX, srcY, w, h, 5, x + (w - h) / 2 + offX, y + (h - w) / 2 + offY, 20);
                            break;
                        case 4:
                            g.drawRegion(image, srcX, srcY, w, h, 2, x + offX, y + offY, 20);
                            break;
                        case 5:
                            g.drawRegion(image, srcX, srcY, w, h, 1, x + offX, y + offY, 20);
                    }

                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }
    }
}
