package unnamed;

import current.RPGMIDlet;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

public final class BattleCanvas extends Canvas implements GameContext, Runnable
{
    private static final long INITIAL_DELAY = 2048L;

    public int[] values;
    public int value;
    public byte state;
    public Sprite sprite;

    // 由解密数据提取的字符串，paint 时逐个解码
    private static String[] strings;

    // 加密数据
    private static byte[] data;

    private int retryCount = 0;

    // frame delay : logic tick
    private int frameDelay = 0x40;
    private long duration = INITIAL_DELAY;
    private static long elapsed = 0L;

    // ui midlet
    private static MIDlet midlet;

    // logo
    private Image logo;

    private byte gamePhase = 2;
    private final byte[] keyBuffer = new byte[256];
    private int rc4I;
    private int rc4J;
    private int h0, h1, h2, colCount, h4;
    private long byteCount;
    private int bufferLength;
    private byte block[];
    private int[] indexBuffer;

    private static int instanceCounter = 0;

    public static BattleCanvas instance;

    // 以下为关键字段校验的 check code
    private static int checksum10 = 1067776192;
    private static long checksum13 = -521117990;
    private static long checksum19 = 466651232;

    /**
     * Needs instance to be set, since its class resolves the path. Before the splash loop ends,
     * openResource returns null, so this returns null too.
     */
    public static TextResource loadText(int textId, Actor textResource)
    {
        Class clz = instance.getClass();
        String path = "/text/" + textId;
        InputStream iStream = openResource(clz, path);
        if (iStream == null)
        {
            return null;
        }
        // Fields are read in this fixed order: 2 UTF strings, 17 ints, 4 color ids, 3 (id, value)
        // pairs, slotCount triples, then a count byte and that many ints.
        DataInputStream dis = new DataInputStream(iStream);
        TextResource serializable = new TextResource();
        serializable.id = textId;
        try
        {
            serializable.id = textId;
            serializable.name = dis.readUTF();
            serializable.text = dis.readUTF();
            serializable.firstValue = dis.readInt();
            serializable.secondValue = dis.readInt();
            serializable.thirdValue = dis.readInt();
            serializable.fourthValue = dis.readInt();
            serializable.fifthValue = dis.readInt();
            serializable.sixthValue = dis.readInt();
            serializable.seventhValue = dis.readInt();
            serializable.eighthValue = dis.readInt();
            serializable.ninthValue = dis.readInt();
            serializable.tenthValue = dis.readInt();
            serializable.eleventhValue = dis.readInt();
            serializable.twelfthValue = dis.readInt();
            serializable.thirteenthValue = dis.readInt();
            serializable.fourteenthValue = dis.readInt();
            serializable.fifteenthValue = dis.readInt();
            serializable.sixteenthValue = dis.readInt();
            serializable.seventeenthValue = dis.readInt();
            int textRes = 0;

            int[] color_ids = new int[4];
            color_ids[0] = dis.readInt();
            color_ids[1] = dis.readInt();
            color_ids[2] = dis.readInt();
            color_ids[3] = dis.readInt();
            if(textResource != null)
            {
                textResource.colorIds = color_ids;
            }

            // 三组 (id, value)，id 为 -1 表示空
            for (int i = 0; i < 3; i++)
            {
                int mcid = dis.readInt();
                int stage = dis.readInt();
                if (mcid == -1)
                {
                    continue;
                }
                // A pair whose id is -1 is still read in full, so the stream stays aligned.
                // firstEntryId is the first id that is not skipped.
                serializable.entryIds().addElement(String.valueOf(mcid));
                serializable.entryValues().addElement(new Integer(stage));
                if (textRes == 0)
                {
                    serializable.firstEntryId = mcid;
                }
                textRes++;
            }

            if (serializable.slotPrimary == null)
            {
                serializable.slotPrimary = new int[TextResource.slotCount];
            }
            if (serializable.slotSecondary == null)
            {
                serializable.slotSecondary = new int[TextResource.slotCount];
            }
            if (serializable.slotTertiary == null)
            {
                serializable.slotTertiary = new int[TextResource.slotCount];
            }
            for (int i = 0; i < TextResource.slotCount; i++)
            {
                serializable.slotPrimary[i] = dis.readInt();
                serializable.slotSecondary[i] = dis.readInt();
                serializable.slotTertiary[i] = dis.readInt();
            }

            // The count is a signed byte, so 0 or a negative count leaves extraValues as the
            // constructor left it.
            byte tCnt = dis.readByte();
            if (tCnt > 0)
            {
                serializable.extraValues = new int[tCnt];
                for (int i = 0; i < serializable.extraValues.length; i++)
                {
                    serializable.extraValues[i] = dis.readInt();
                }
            }
        }
        catch (IOException unused)
        {
            System.err.println("dis read int err!!");
            unused.printStackTrace();
        }
        try
        {
            dis.close();
        }
        catch (IOException e) 
        {
            e.printStackTrace();
        }
        return serializable;
    }

    /**
     * Style n gives n pairs of values. Any other style gives null.
     */
    private static int[] getLayout(int style)
    {
        switch (style)
        {
            case 1:
                return new int[]{122, 55};
            case 2:
                return new int[]{118, 33, 131, 78};
            case 3:
                return new int[]{115, 34, 121, 60, 120, 85};
            default:
                return null;
        }
    }

    // init rc4 key
    private void initRc4Key(byte[] key)
    {
        for (int i = 0; i < 256; i++)
        {
            keyBuffer[i] = (byte)i;
        }
        int j = 0;
        // The key must be non-empty (i % key.length). The & 255 keeps the sum right even though
        // keyBuffer holds signed bytes.
        for (int i = 0; i < 256; i++)
        {
            j = (j + (int)keyBuffer[i] + (int)key[i % key.length]) & 255;
            byte t = keyBuffer[i];
            keyBuffer[i] = keyBuffer[j];
            keyBuffer[j] = t;
        }
        rc4I = 0;
        rc4J = 0;
    }

    private static final int hashString(String str)
    {
        byte[] cnt = str.getBytes();
        int hash = 147;
        try
        {
            int size = cnt.length;
            // Bytes are hashed from last to first. For example, "A" (65) gives 147*147 ^ 65 =
            // 21544. The result depends on the platform's default encoding in getBytes.
            while (size > 0)
            {
                size--;
                hash = (hash * 147) ^ cnt[size];
            }
        }
        catch (Exception unused)
        {
        }
        return hash;
    }

    public static long currentTime()
    {
        // Stays 0 until run() has finished the splash and bumped instanceCounter.
        if (instanceCounter >= 1)
        {
            return System.currentTimeMillis();
        }
        return 0L;
    }

    public static InputStream openResource(Class cls, String path)
    {
        if (instanceCounter < 1)
        {
            return null;
        }
        if (cls != null)
        {
            return cls.getResourceAsStream(path);
        }
        // With no class, a relative path is made absolute so that String's class loader can
        // resolve it.
        if (!path.startsWith("/"))
        {
            path = "/" + path;
        }
        return "".getClass().getResourceAsStream(path);
    }

    // 简单解密函数
    private String decodeString(String s)
    {
        char[] c = new char[s.length()];
        s.getChars(0, s.length(), c, 0);
        int shift = 0;
        for (int i = 0; i < c.length; i++)
        {
            // The - applies before the ^. Each char has 1 taken off, then is XORed with its index:
            // "bc" becomes 'a', then 'b' ^ 1 = 'c'.
            c[i] = (char)(c[i] - 1 ^ (char)(shift++));
        }
        return new String(c);
    }

    private void rc4Crypt(byte[] src, int offset, byte[] dst, int pos, int len)
    {
        int i = rc4I;
        int j = rc4J;
        for (int k = 0; k < len; k++)
        {
            i = (i + 1) & 255;
            j = (j + (int)keyBuffer[i]) & 255;
            byte t = keyBuffer[i];
            keyBuffer[i] = keyBuffer[j];
            keyBuffer[j] = t;
            // The signed sum masked with & 255 gives the same index as an unsigned sum mod 256.
            dst[pos + k] = (byte)(src[offset + k] ^ keyBuffer[(keyBuffer[i] + keyBuffer[j]) & 255]);
        }
        rc4I = i;
        rc4J = j;
    }

    /**
     * These are the SHA-1 initial values, and h4's final value is the one that counts. The block
     * and word buffers are reallocated because finishDigest clears them.
     */
    private final void resetDigest()
    {
        h0 = 1732584193;
        h1 = -271733879;
        h2 = -1732584194;
        colCount = 271733878;
        h4 = 0;
        byteCount = 0;
        bufferLength = 0;
        h4 = -1009589776;
        block = new byte[64];
        indexBuffer = new int[80];
    }

    // 将 int 数据写入 byte[]
    private static void writeInt(byte[] dst, int offset, int value)
    {
        dst[offset] = (byte)(value >>> 24);
        dst[offset + 1] = (byte)(value >>> 16);
        dst[offset + 2] = (byte)(value >>> 8);
        dst[offset + 3] = (byte)value;
    }

    // 信息摘要
    private void processBlock(byte[] src, int offset)
    {
        int[] w = indexBuffer;
        int i = 0;
        while (i < 16)
        {
            // The first byte needs no & 255, because << 24 pushes its sign bits out.
            w[i] = (src[offset] << 24) | ((src[offset + 1] & 255) << 16) | ((src[offset + 2] & 255) << 8) | (src[offset + 3] & 255);
            i++;
            offset += 4;
        }
        for (i = 16; i < 80; i++)
        {
            int x = w[i - 3] ^ w[i - 8] ^ w[i - 14] ^ w[i - 16];
            w[i] = (x << 1) | (x >>> 31);
        }
        int va = h0;
        int vb = h1;
        int vc = h2;
        int vd = colCount;
        int ve = h4;
        int j = 0;
        while (j < 20)
        {
            int tmp = ((va << 5) | (va >>> 27)) + ((vb & vc) | (~vb & vd)) + ve + w[j] + 1518500249;
            ve = vd;
            vd = vc;
            vc = (vb << 30) | (vb >>> 2);
            vb = va;
            va = tmp;
            j++;
        }
        while (j < 40)
        {
            int tmp = ((va << 5) | (va >>> 27)) + (vb ^ vc ^ vd) + ve + w[j] + 1859775393;
            ve = vd;
            vd = vc;
            vc = (vb << 30) | (vb >>> 2);
            vb = va;
            va = tmp;
            j++;
        }
        while (j < 60)
        {
            int tmp = ((va << 5) | (va >>> 27)) + ((vb & vc) | (vb & vd) | (vc & vd)) + ve + w[j] - 1894007588;
            ve = vd;
            vd = vc;
            vc = (vb << 30) | (vb >>> 2);
            vb = va;
            va = tmp;
            j++;
        }
        while (j < 80)
        {
            int tmp = ((va << 5) | (va >>> 27)) + (vb ^ vc ^ vd) + ve + w[j] - 899497514;
            ve = vd;
            vd = vc;
            vc = (vb << 30) | (vb >>> 2);
            vb = va;
            va = tmp;
            j++;
        }
        h0 = h0 + va;
        h1 = h1 + vb;
        h2 = h2 + vc;
        colCount = colCount + vd;
        h4 = h4 + ve;
        // byteCount counts bits, not bytes: 512 per 64-byte block.
        byteCount += 512;
    }

    // 获取摘要 叠放进输出数组
    private final void finishDigest(byte[] out, int offset)
    {
        byte[] buf = block;
        if (buf != null)
        {
            int size = bufferLength;
            // Bits hashed so far. For 23 bytes left over after no full block: 23 << 3 = 184.
            long bits = byteCount + (size << 3);
            buf[size++] = (byte)-128;
            // If the 0x80 marker leaves no room for the 8-byte length, an extra zero-padded block
            // is processed first.
            if (size > 56)
            {
                while (size < 64)
                {
                    buf[size++] = 0;
                }
                processBlock(buf, 0);
                size = 0;
            }
            while (size < 56)
            {
                buf[size++] = 0;
            }
            writeInt(buf, 56, (int)(bits >> 32));
            writeInt(buf, 60, (int)bits);
            processBlock(buf, 0);
            // After this, a second call only rewrites the hash words, so resetDigest must come
            // before any new digest.
            block = null;
            indexBuffer = null;
        }
        writeInt(out, offset, h0);
        writeInt(out, offset + 4, h1);
        writeInt(out, offset + 8, h2);
        writeInt(out, offset + 12, colCount);
        writeInt(out, offset + 16, h4);
    }

    // 返回摘要
    private final byte[] digest()
    {
        byte[] buf = new byte[20];
        finishDigest(buf, 0);
        return buf;
    }

    private final void update(byte[] data, int offset, int size)
    {
        int differ;
        // First fill a partly full block, then hash whole blocks straight from the input, then
        // buffer the tail.
        if (bufferLength > 0 && size >= (differ = 64 - bufferLength))
        {
            System.arraycopy(data, offset, block, bufferLength, differ);
            processBlock(block, 0);
            bufferLength = 0;
            offset += differ;
            size -= differ;
        }
        while (size >= 64)
        {
            processBlock(data, offset);
            offset += 64;
            size -= 64;
        }
        System.arraycopy(data, offset, block, bufferLength, size);
        bufferLength += size;
    }

    public static Displayable getActiveDisplayable()
    {
        // Returns null until the splash has finished.
        if (Display.getDisplay(midlet).getCurrent() == null)
        {
            return null;
        }
        if (instanceCounter < 1)
        {
            return null;
        }
        return Display.getDisplay(midlet).getCurrent();
    }

    private void incrementUnlock()
    {
        instanceCounter++;
    }

    private static int readInt(byte[] b, int off)
    {
        return ((b[off] & 255) << 24) + ((b[off + 1] & 255) << 16) + ((b[off + 2] & 255) << 8) + (b[off + 3] & 255);
    }

    private byte[] decrypt(byte[] key, byte[] buffer)
    {
        int totalSize = buffer.length;
        // total_size >= 36 && 标记
        if (totalSize < 36 || buffer[0] != gamePhase)
        { // mark
            throw new IllegalArgumentException();
        }

        // sha-1
        resetDigest();
        update(buffer, 1, 7);
        update(key, 0, key.length);

        // 以摘要作为 rc4 密钥
        initRc4Key(digest());

        byte[] body = new byte[totalSize - 8];
        rc4Crypt(buffer, 8, body, 0, totalSize - 8);
        resetDigest();
        update(buffer, 0, 8);
        // 摘要校验
        update(body, 0, totalSize - 28);
        byte[] dt = digest();
        for (int i = 0; i < 20; i++)
        {
            if (dt[i] != body[totalSize - 28 + i])
            { // digest 校验
                throw new IllegalArgumentException();
            }
        }
        int expLen = readInt(body, 0);
        int decrypted = readInt(body, 4);
        // expLen must be at least totalSize - 36, or the copy throws. Extra length is left as
        // zeros.
        byte[] real = new byte[expLen];
        if (decrypted == -1)
        {
            System.arraycopy(body, 8, real, 0, totalSize - 36);
            return real;
        }
        throw new IllegalArgumentException();
    }

    private byte[] loadData()
    {
        try
        {
            byte[] key = new byte[16]; // rc4_key
            // Each decoded half must give at least 8 bytes. Any failure here or in decrypt makes
            // this return null.
            System.arraycopy(decodeString("ghbga2fg").getBytes(), 0, key, 0, 8);
            System.arraycopy(decodeString("193c787?").getBytes(), 0, key, 8, 8);
            byte[] buf = decrypt(key, data);
            return buf;
        }
        catch (Exception unused)
        {
            return null;
        }
    }

    // 解密 data，提取 strings 并构建 logo
    private void loadResources()
    {
        try
        {
            data = loadData();
            int i = 0;
            // A null result fails here and falls to the catch, which ends the MIDlet.
            for (int j = 0; j < strings.length; j++)
            {
                // 提取 -> "" + int32_value
                strings[j] = "" + ((((data[i] & 255) << 24) | ((data[i + 1] & 255) << 16) | ((data[i + 2] & 255) << 8)) | (data[i + 3] & 255));
                // 指针偏移(32bit)
                i += 4;
            }
            // 跳过头部信息
            logo = Image.createImage(data, 80, data.length - 80);
            data = null;
            // 若无法构建 image 则提前退出
            if (logo == null)
            {
                midlet.notifyDestroyed();
            }
        }
        catch (Exception unused)
        {
            data = null;
            midlet.notifyDestroyed();
        }
    }

    /**
     * 绘制带黑色描边的白色文字
     */
    private static final void DrawEffect(Graphics g, String s, int x, int y)
    {
        // The four offset black copies are drawn before the white text so that they form its
        // outline.
        g.setColor(0x000000);
        g.drawString(s, x, y - 1, Graphics.TOP | Graphics.LEFT);
        g.drawString(s, x - 1, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(s, x + 1, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(s, x, y + 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xffffff);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void initGame() throws Exception
    {
        ((RPGMIDlet) midlet).prepareGame();
        ((RPGMIDlet) midlet).startGame();
    }

    public BattleCanvas(MIDlet midlet, int offlineOrnot, int fpp, int keyboardType, int ppc, int deviceType)
    {
        // elapsed is static and is also used by the verify checks, so it is reset for each new
        // canvas.
        elapsed = 0L;
        BattleCanvas.midlet = midlet;
        // Resources load before setCurrent so the logo exists for the first paint. The frame
        // thread only starts in start2.
        loadResources();
        Display.getDisplay(BattleCanvas.midlet).setCurrent(this);
    }

    private void tick()
    {
        // 每帧逻辑，此处为空
    }

    public void run()
    {
        // elapsed goes up by frameDelay per shown frame, not by wall time. That is 2048 / 64 = 32
        // frames, ending at exactly 2048. The loop does not sleep while the canvas is hidden.
        while (elapsed < duration)
        {
            if (this.isShown())
            {
                long timer = System.currentTimeMillis();
                tick();
                repaint();
                serviceRepaints();
                int delta = (int)(System.currentTimeMillis() - timer);
                if (delta < frameDelay)
                {
                    try
                    {
                        Thread.sleep(frameDelay - delta);
                    }
                    catch (Exception unused)
                    {
                    }

                    elapsed += frameDelay;
                }
                else
                {
                    elapsed += frameDelay;
                }
            }
        }
        // This unlocks openResource, currentTime, getActiveDisplayable and paint's normal path, so
        // it must come before initGame.
        incrementUnlock();
        try
        {
            initGame();
        }
        catch (Exception unused2)
        {
        }
    }

    public void start2()
    {
        new Thread(this).start();
    }

    public void paint(Graphics graphics)
    {
        if (instanceCounter < 1)
        {
            // One string is decoded per frame. The 32 splash frames cover all 20 before the
            // unlock.
            if (retryCount < 20)
            {  // 每次绘制解码一个字符串
                strings[retryCount] = decodeString(strings[retryCount]);
                retryCount++;
            }
            graphics.setColor(0x000000);
            graphics.fillRect(0, 0, getWidth(), getHeight());
            graphics.setColor(0xffffff);
            if (logo != null)
            {
                // Anchor 3 is HCENTER | VCENTER.
                graphics.drawImage(logo, -(getWidth() / 2), -(getHeight() / 2), 3);
            }
            return;
        }
    }

    /**
     * 校验值不符时返回 true
     */
    public static boolean verifyCheck13()
    {
        // The check subtracts elapsed, which is 2048 once the splash ends. Changing frameDelay or
        // duration changes the result of every verify check.
        return checksum13 != ((long)hashString(strings[13]) - elapsed);
    }

    public static boolean verifyCheck10()
    {
        return checksum10 != ((long) hashString(strings[10]) - elapsed);
    }
    
    public static boolean verifyCheck19()
    {
        return checksum19 != ((long) hashString(strings[19]) - elapsed);
    }
}
