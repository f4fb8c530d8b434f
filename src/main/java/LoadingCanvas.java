/*
 * Shows a decrypted splash image for about two seconds of on-screen time, then hands control back
 * to GameMIDlet through finishLoading. The constructor loads the splash with
 * readEncryptedResource, which reads the whole stream and runs decryptPayload: a SHA-1 of a salt
 * plus a 16-byte key becomes an RC4 key, RC4 decrypts the body, and a second SHA-1 checks it. The
 * hash and cipher methods keep their running state in shared instance fields, so each new hash
 * must begin with resetSha1. While the canvas is shown, each frame of run also rewrites one entry
 * of the static guardTable that other classes compare against.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

//Loading类
public class LoadingCanvas extends Canvas implements Runnable
{
	/**
	 * 当Loading完成后调用
	 * 
	 */
	public void finishLoading() throws Exception
	{
		//初始化View
		((GameMIDlet)midlet).initView();
		//显示View
		((GameMIDlet)midlet).showView();
	}
	//场景运行时间最大值
	private long totalDuration;
	//计数器
	private long elapsed;
	//动画更新间隔
	private int frameInterval;
	/**
	 * Static so that the static currentForeignDisplayable can reach it; the MIDlet constructor
	 * sets it.
	 */
	public static MIDlet midlet;
	//显示图片
	private Image splashImage;
	
	//魔术字，文件校验用
	private byte magicByte = 2;
	//RC4状态表
	private final byte[] rc4Box = new byte[256];
	//RC4计数器
	private int rc4I, rc4J;
	//SHA-1散列值（160位长度,对应的5个整数）
	private int hash0, hash1, hash2, hash3, hash4;
	//于SHA-1计算的长整型
	private long byteCount;
	//缓存区指针
	private int blockFill;
	//SHA-1计算时的数据块
	private byte[] block;
	//SHA-1计算时的字扩展缓存
	private int[] wordBuffer;
	

	
	/**
	 * RC4 key schedule: fills the box with 0..255, then swaps each slot with one picked by the
	 * running index and the key byte, cycling through the key. The box holds signed bytes, but
	 * masking the sum with 0xff gives the same index as unsigned arithmetic, because -128 and 128
	 * are equal mod 256. Both stream counters are reset, so output starts again from the first
	 * keystream byte.
	 */
	private final void initRc4(byte[] key)
	{
		for ( int i = 0; i < 256; ++i )
		{
			rc4Box[i] = (byte) i;
		}
		for ( int i = 0, index = 0; i < 256; ++i )
		{
			index = (index + rc4Box[i] + key[i % key.length]) & 0xff;
			byte temp = rc4Box[i];
			rc4Box[i] = rc4Box[index];
			rc4Box[index] = temp;
		}
		rc4I = rc4J = 0;
	}
	//对数据进行加密
	private final void rc4Crypt(byte[] data, int offset, int length)
	{
		// Works in place, and the same call both encrypts and decrypts because RC4 only XORs with
		// a keystream.
		rc4Transform(data, offset, data, offset, length);
	}
	//解密数据
	private final void rc4Transform(byte[] in, int inOs, byte[] out, int outOs, int length)
	{
		// Works on local copies of the counters and stores them back afterwards, so consecutive
		// calls continue one keystream instead of restarting it.
		int i = rc4I, j = rc4J;
		for ( int k = 0; k < length; ++k )
		{
			i = (i + 1) & 0xff;
			j = (j + rc4Box[i]) & 0xff;
			byte temp = rc4Box[i];
			rc4Box[i] = rc4Box[j];
			rc4Box[j] = temp;
			out[outOs + k] = (byte) (in[inOs + k] ^ rc4Box[(rc4Box[i] + rc4Box[j]) & 0xff]);
		}
		rc4I = i;
		rc4J = j;
	}
	//SHA1重置
	private final void resetSha1()
	{
		hash0 = 0x67452301;
		hash1 = 0xefcdab89;
		hash2 = 0x98badcfe;
		hash3 = 0x10325476;
		hash4 = 0;
		// byteCount counts bits, not bytes: sha1Block adds 512 per 64-byte block and sha1Finish
		// adds the buffered bytes times 8.
		byteCount = 0;
		blockFill = 0;
		hash4 = 0xc3d2e1f0;
		// sha1Finish sets these buffers to null, so a new hash needs this reset before sha1Update
		// is called again.
		block = new byte[64];
		wordBuffer = new int[80];
	}

	private final void sha1Update(byte[] message, int messageOs, int messageLen)
	{
		// First tops up a partly filled block. Example: blockFill 10 and 20 new bytes give
		// fillLeft 54, so nothing is hashed here and the bytes go to block[10..30) below, leaving
		// blockFill at 30.
		if ( blockFill > 0 )
		{
			int fillLeft = 64 - blockFill;
			if ( messageLen >= fillLeft )
			{
				System.arraycopy(message, messageOs, block, blockFill, fillLeft);
				sha1Block(block, 0);
				blockFill = 0;
				messageOs += fillLeft;
				messageLen -= fillLeft;
			}
		}
		// Whole 64-byte blocks are hashed straight from the caller's array without being copied.
		while ( messageLen >= 64 )
		{
			sha1Block(message, messageOs);
			messageOs += 64;
			messageLen -= 64;
		}
		if ( messageLen > 0 )
		{
			System.arraycopy(message, messageOs, block, blockFill, messageLen);
			blockFill += messageLen;
		}
	}

	private final byte[] sha1Digest()
	{
		byte[] digest = new byte[20];
		sha1Finish(digest, 0);
		return digest;
	}

	private final void sha1Finish(byte[] digest, int digestOs)
	{
		// block is null only after an earlier finish; the stored hash words are then written out
		// again without more padding.
		if ( block != null )
		{
			int bytePosition = blockFill;
			// Bit length of the whole message: two full blocks plus 7 buffered bytes gives 1024 +
			// 56 = 1080.
			long msgLengthInByteLen = byteCount + (bytePosition << 3);
			block[bytePosition++] = (byte) 0x80;
			// The 0x80 byte and the 8 length bytes must fit in one block; with 56 or more bytes
			// buffered they don't, so this block is zero-filled and hashed and the length goes
			// into an extra block of padding.
			if ( bytePosition > 56 )
			{
				while ( bytePosition < 64 )
				{
					block[bytePosition++] = 0;
				}
				bytePosition = 0;
				sha1Block(block, 0);
			}
			while ( bytePosition < 56 )
			{
				block[bytePosition++] = 0;
			}
			writeBigEndianInt(block, 56, (int) (msgLengthInByteLen >> 32));
			writeBigEndianInt(block, 60, (int) msgLengthInByteLen);
			sha1Block(block, 0);
			block = null;
			wordBuffer = null;
		}
		writeBigEndianInt(digest, digestOs, hash0);
		writeBigEndianInt(digest, digestOs + 4, hash1);
		writeBigEndianInt(digest, digestOs + 8, hash2);
		writeBigEndianInt(digest, digestOs + 12, hash3);
		writeBigEndianInt(digest, digestOs + 16, hash4);
	}

	/**
	 * One SHA-1 compression: loads 16 big-endian words, expands them to 80 with the
	 * rotate-left-by-one recurrence, runs four stages of 20 rounds, each with its own mixing
	 * function and constant, and adds the result into the five hash words.
	 */
	private final void sha1Block(byte[] array, int arrayOs)
	{
		int[] word = this.wordBuffer;
		for ( int i = 0, arrayAt = arrayOs; i < 16; ++i, arrayAt += 4 )
		{
			// The first byte needs no mask because << 24 shifts its sign bits out; the other three
			// do.
			word[i] = array[arrayAt] << 24 | (array[arrayAt + 1] & 0xff) << 16 | (array[arrayAt + 2] & 0xff) << 8 | array[arrayAt + 3] & 0xff;
		}
		for ( int i = 16; i < 80; ++i )
		{
			int temp = word[i - 3] ^ word[i - 8] ^ word[i - 14] ^ word[i - 16];
			word[i] = temp << 1 | temp >>> 31;
		}
		int a = this.hash0, b = this.hash1, c = this.hash2, d = this.hash3, e = this.hash4;
		int i = 0;
		for ( ; i < 20; ++i )
		{
			int temp = (a << 5 | a >>> 27) + (b & c | ~b & d) + e + word[i] + 0x5a827999;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = temp;
		}
		for ( ; i < 40; ++i )
		{
			int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + word[i] + 0x6ed9eba1;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = temp;
		}
		for ( ; i < 60; ++i )
		{
			int temp = (a << 5 | a >>> 27) + (b & c | b & d | c & d) + e + word[i] - 0x70e44324;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = temp;
		}
		for ( ; i < 80; ++i )
		{
			int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + word[i] - 0x359d3e2a;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = temp;
		}
		this.hash0 += a;
		this.hash1 += b;
		this.hash2 += c;
		this.hash3 += d;
		this.hash4 += e;
		byteCount += 512;
	}

	private static void writeBigEndianInt(byte[] bytes, int byteOs, int input)
	{
		bytes[byteOs] = (byte) (input >>> 24);
		bytes[byteOs + 1] = (byte) (input >>> 16);
		bytes[byteOs + 2] = (byte) (input >>> 8);
		bytes[byteOs + 3] = (byte) input;
	}

	//读取被加密的资源
	public final byte[] readEncryptedResource(InputStream inputStream)
	{
		// Reads the whole stream into memory in 1 KB chunks until read returns 0 or less.
		final byte[] temp = new byte[1024];
		int i = -1;
		try
		{
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			while ( (i = inputStream.read(temp)) > 0 )
			{
				byteArrayOutputStream.write(temp, 0, i);
			}
			//加密KEY-16字节长度
			final byte[] key = new byte[16];
			// The 16-byte key is the first 8 bytes of decoded name 2 followed by those of decoded
			// name 1. getBytes uses the platform default encoding, and a name shorter than 8 bytes
			// makes arraycopy throw, which ends in the catch.
			System.arraycopy(unscramble(resourceNames[2]).getBytes(), 0, key, 0, 8);
			System.arraycopy(unscramble(resourceNames[1]).getBytes(), 0, key, 8, 8);
			final byte[] data = decryptPayload(key, byteArrayOutputStream.toByteArray());
			return data;
		}
		catch ( Exception e )
		{
			// Any read, key or decrypt failure gives null; the finally block still closes the
			// stream.
			e.printStackTrace();
		}
		finally
		{
			try
			{
				inputStream.close();
			}
			catch ( Exception e )
			{
			}
		}
		return null;
	}

	//资源文件名
	private static String[] resourceNames = new String[] { 
		decodeResourceName("D;]3M^@T2]"),
		decodeResourceName("S,V1XG=X"),
		decodeResourceName("^XU>[S&F"),
		};
	
	//按5字节循环密钥异或解码资源名
	private static String decodeResourceName(String source)
	{
		// XORs each char with a key chosen by its position modulo 5, so the pattern repeats every
		// five chars, and applying it twice gives back the input.
		char[] chars = source.toCharArray();
		for ( int i = 0; i < chars.length; ++i )
		{
			int key;
			switch ( i % 5 )
			{
				case 0:
					key = 48;
					break;
				case 1:
					key = 105;
					break;
				case 2:
					key = 50;
					break;
				case 3:
					key = 80;
					break;
				default:
					key = 53;
					break;
			}
			chars[i] = (char) ( chars[i] ^ key );
		}
		String result = new String(chars);
		System.out.println("good");
		return result;
	}
	
	//时间守护数组
	public static int[] guardTable = new int[20];
	/**
	 * Starting values only: advanceGuard replaces them, one per shown loading frame, and the
	 * checks in GameMIDlet and Renderer compare against whatever an entry holds when they run.
	 */
	static
	{
		guardTable[0] = -1882307117 ;
		guardTable[1] = 1587124292 ;
		guardTable[2] = -738796807 ;
		guardTable[3] = -1312291358 ;
		guardTable[4] = 542909395 ;
		guardTable[5] = -647780991 ;
		guardTable[6] = 14932323 ;
		guardTable[7] = -1294614095 ;
		guardTable[8] = -669506210 ;
		guardTable[9] = -1518259437 ;
		guardTable[10] = 216465635 ;
		guardTable[11] = -1635826328 ;
		guardTable[12] = -1635826328 ;
		guardTable[13] = -1045313531 ;
		guardTable[14] = -1315975611 ;
		guardTable[15] = -1472327659 ;
		guardTable[16] = -1718074310 ;
		guardTable[17] = 1545851824 ;
		guardTable[18] = -653525922 ;
		guardTable[19] = -1869892175 ;
	}
	/**
	 * Index of the next guardTable entry to rewrite; it keeps counting past 20, where advanceGuard
	 * no longer changes the table.
	 */
	private int guardIndex = 0;

	
	//默认构造函数
	public LoadingCanvas()
	{

	}
	
	//用于构造函数
	public LoadingCanvas(MIDlet m)
	{
		//运行时间片
		frameInterval = 50;
		//场景运行间隔总和限制
		totalDuration = 2 * 1000;
		//里程碑
		elapsed = 0;
		//保存主程序
		midlet = m;
		//载入启动界面
		loadSplashImage();
		//设置全屏
		setFullScreenMode(true);
		//显示对象
		Display.getDisplay(midlet).setCurrent(this);
	}
	
	/**
	 * Gives the MIDlet's current screen, or null when there is none or when it is a LoadingCanvas.
	 */
	public static Displayable currentForeignDisplayable()
	{
		return ( Display.getDisplay(midlet).getCurrent() == null ? null : Display.getDisplay(midlet).getCurrent() instanceof LoadingCanvas ? null : Display.getDisplay(
				midlet).getCurrent() );
	}

	//启动线程
	public final void startThread()
	{
		new Thread(this).start();
	}

	//线程运行
	public final void run()
	{
		// elapsed only grows while the canvas is shown, so hidden time doesn't count toward the
		// 2000 ms limit. Each shown frame adds at most 50, so at least 41 frames run, which is
		// enough for advanceGuard to rewrite all 20 guardTable entries before finishLoading.
		while ( elapsed <= totalDuration )
		{
			if ( isShown() )
			{
				//加载刷新 
				final long clock = System.currentTimeMillis();
				advanceGuard();
				repaint();
				serviceRepaints();
				// Time spent on the guard step and the paint; 12 ms of work leaves a 38 ms sleep.
				final int sleep = (int) ( System.currentTimeMillis() - clock );
				//运行精确的时间片
				if ( sleep < frameInterval )
				{
					try
					{
						Thread.sleep(frameInterval - sleep);
					}
					catch ( Exception e )
					{}
					//为了使睡眠时间转化成其它时间值，要进行累加
					elapsed += ( frameInterval - sleep);
				}
				else
				{
					// A frame that took 50 ms or longer counts as exactly 50.
					elapsed += (  frameInterval );
				}
				continue;
			}
			//尚未显示时让出时间片（空转的循环可能永远读不到显示状态的变化）
			Thread.yield();
		}
		//自停止
		onStopped();
		//结束加载
		try
		{
			// Runs on the loader thread; any exception from building or showing the game view is
			// swallowed.
			finishLoading();
		}
		catch ( Exception e )
		{
		}
	}
	//停止执行时
	private final void onStopped()
	{
	}

	//载入启动界面
	private final void loadSplashImage()
	{
		try
		{
			//读取图片并进行解密
			final byte[] data = readEncryptedResource(unscramble("").getClass().getResourceAsStream(unscramble(resourceNames[0])));
			splashImage = Image.createImage(data, 0, data.length);
		}
		catch ( Exception e )
		{
			e.printStackTrace();
			//结束程序
			midlet.notifyDestroyed();
		}
	}


	private final void advanceGuard()
	{
		if(guardIndex<20)
		{
			// The (char) cast keeps the low 16 bits and unscramble at index 0 only subtracts 1, so
			// the entry becomes one less than its low 16 bits read as unsigned, with 0 wrapping to
			// 65535.
			guardTable[guardIndex] = (int) unscramble("" + (char) guardTable[guardIndex]).charAt(0);
		}
		guardIndex++;
	}

	//绘图
	protected final void paint(Graphics g)
	{
		// If the splash failed to load, only the black fill is drawn.
		g.setColor(0x000000);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(0xffffff);
		if ( splashImage != null )
		{
			g.drawImage(splashImage, getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
		}
	}
	
	//解密
	private final byte[] decryptPayload(byte[] key, byte[] data)
	{
		final int dataLen = data.length;
		// Byte 0 is the magic value and bytes 1 to 7 are a salt; the rest is RC4 ciphertext. 36
		// bytes is the minimum: the 8 outer header bytes, the 8 inner header bytes and a 20-byte
		// digest.
		if ( dataLen < 36 || data[0] != magicByte )throw new IllegalArgumentException();
		resetSha1();
		sha1Update(data, 1, 7);
		sha1Update(key, 0, key.length);
		initRc4(sha1Digest());
		byte[] result = new byte[dataLen - 8];
		rc4Transform(data, 8, result, 0, dataLen - 8);
		// The check digest covers the 8 plain header bytes and the decrypted bytes before the
		// stored digest. For 100 input bytes, result has 92, the hash covers result[0..72), and it
		// is compared with result[72..92).
		resetSha1();
		sha1Update(data, 0, 8);
		sha1Update(result, 0, dataLen - 28);
		byte[] digest1 = sha1Digest();
		for ( int i = 0; i < 20; ++i )
		{
			if ( digest1[i] != result[dataLen - 28 + i] )
			{
				throw new IllegalArgumentException();
			}
		}
		// Inner header: the payload length, then a marker that must be -1.
		int payloadLen = readBigEndianInt(result, 0);
		int blockFollowerHeader = readBigEndianInt(result, 4);
		// The copy takes dataLen - 36 bytes whatever payloadLen says: a smaller payloadLen makes
		// arraycopy throw, a larger one leaves zeros at the end, and a negative one throws here.
		byte[] payload = new byte[payloadLen];
		
		if ( blockFollowerHeader == -1 )
			System.arraycopy(result, 8, payload, 0, dataLen - 36);
		else throw new IllegalArgumentException();

		return payload;
	}
	private static int readBigEndianInt(byte[] in, int inOffset)
	{
		return (in[inOffset] & 0xFF) << 24 | (in[inOffset + 1] & 0xFF) << 16 | (in[inOffset + 2] & 0xFF) << 8 | in[inOffset + 3] & 0xFF;
	}
	
	//解码字符串
	public static String unscramble(String source)
	{
		// Each char has 1 subtracted and is then XORed with its index, so for two chars c0 becomes
		// c0 - 1 and c1 becomes (c1 - 1) ^ 1.
		char chars[] = new char[source.length()];
		source.getChars(0, source.length(), chars, 0);
		for ( int i = 0, key = 0; i < chars.length; ++i, ++key )
		{
			chars[i] = (char) ( ( chars[i] - 1 ) ^ key );
		}
		return new String(chars);
	}
}
