/*
 * Drawing and loading helpers for a StoryCanvas: text in a chosen font size, clipped regions of
 * sprite sheets, screen fills, PNG and packed image-array loading, and looping MIDI players. The
 * drawing helpers take the screen size from sc.screenInfo, and the visibility test reads sc.state.
 * Every method other than the constructor first compares one of the static keys with an entry of
 * LoadingCanvas.guardTable and, when they differ, returns without acting, giving null or false
 * where a value is expected.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

//显示设备类
public final class Renderer 
{
	//创建显示设备
	public Renderer(StoryCanvas sc)
	{
		this.sc = sc;
	}
	
	public static int integrityKey8=9565;
	public static int integrityKey9=13074;
	public static int integrityKey10=226;
	public static int integrityKey11=17767;
	public static int integrityKey12=17767;
	public static int integrityKey13=51204;

	public StoryCanvas sc;
	
	
	//绘制文字
	public void drawText(Graphics g, 
			String text, int color, int fontsize, int x, int y,
			int anchor) 
	{
		if(integrityKey8!=LoadingCanvas.guardTable[8]){return;}
		
		// Accepts the MIDP size constants, or 1, 2 and 3 as small, medium and large; any other
		// value is logged and then throws IllegalArgumentException.
		switch (fontsize)
		{
		case Font.SIZE_MEDIUM:
		case Font.SIZE_SMALL:
		case Font.SIZE_LARGE:
		case 1:
		case 2:
		case 3:
				switch (fontsize)
				{
				case Font.SIZE_MEDIUM:
					g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,fontsize));
					break;
				case Font.SIZE_SMALL:
					g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,fontsize));					
					break;
				case Font.SIZE_LARGE:
					g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,fontsize));
					break;
				case 1:
					g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,Font.SIZE_SMALL));
					break;
				case 2:
					g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,Font.SIZE_MEDIUM));
					break;
				case 3:
					g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,Font.SIZE_LARGE));					
					break;
					default:break;
				}
				
				g.setColor(color);
				
				g.drawString(text, x, y, anchor);
				
				break;
				default:
					System.out.println("错误的字体参数!");
					throw new IllegalArgumentException();//抛出不合法的参数异常
		}
	}	
	//加载图片数组
	//文件结构:前2个char为单张图片数据的最大字节长度,接着2个char为图片数量,
	//随后每张图片的数据长度各占1个char,最后依次为各图片的数据。
	//头部、长度表与图片数据分别按字节与0xed、0xba、0xcd异或加密。
	public final Image[] loadImageArray(String path)
	{
		if(integrityKey12!=LoadingCanvas.guardTable[12]){return null;}
		Image[] image_buffer = null;
		DataInputStream stream = null;
		ByteArrayInputStream ByteStream = null;
		DataInputStream dis = null;
		int length1,length2;//byte数组长度、图片数量
		int xor = 0xcd;				//图片按字节异或 
		byte[] buf = null;
		try
		{
			// If the resource is missing, the stream wraps null, the first readFully throws, and
			// the catch turns that into a null result.
			stream = new DataInputStream(this.getClass().getResourceAsStream(path + ".viagra"));
			byte[] buffer = new byte[1000];
			stream.readFully(buffer,0,4);//前4个
			// ByteArrayInputStream reads this same array, so XORing buffer after wrapping it still
			// changes what readChar returns.
			ByteStream = new ByteArrayInputStream(buffer);
			dis = new DataInputStream(ByteStream);
			for(int i=0;i<4;i++)
			{
				buffer[i] ^= 0xed;
			}
			length1 = dis.readChar();	//取得字节数组长度
			length2 = dis.readChar();	//取得数组内容数目(图片张数)
			// buf is reused for every image, so length1 must be at least the largest image length,
			// or readFully throws and the whole load fails.
			buf = new byte[length1];
			int[] len = new int[length2];
			buffer = null;	
			System.gc();
			
			//读出图片数据长度
			buffer = new byte[1000];
			// The length table has to fit in the 1000-byte scratch array, so more than 500 images
			// makes readFully throw.
			stream.readFully(buffer,0,length2*2);
			ByteStream = new ByteArrayInputStream(buffer);
			dis = new DataInputStream(ByteStream);
			for(int i=0;i<length2*2;i++)
			{
				buffer[i] ^= 0xba;
			}
			for(int i=0;i<length2;i++)
			{
				len[i] = dis.readChar();
			}
			buffer = null;
			System.gc();
			
			image_buffer = new Image[length2];
			for(int i=0;i<length2;i++)
			{
				image_buffer[i] = null;
			}
			//循环读入并加载每一张图片
			for(int i=0;i<length2;i++)
			{
				if(image_buffer[i] == null)
				{
					stream.readFully(buf,0,len[i]);//每次读取的字节数由len[i]确定
					for(int k=0;k<len[i];k++)
					{
						buf[k] ^= xor;//异或解密
					}
					image_buffer[i] = Image.createImage(buf, 0, len[i]);

				}
			}
		}catch (Exception e)
		{
			System.out.println("image array new" + e.getMessage());
			System.out.println(path + "" + e);
			// Any failure drops the images already loaded and returns null.
			image_buffer = null;
		}finally
		{
			try{ stream.close(); }catch (Exception e){ }
		}
		return image_buffer;
	}
	//****************************************************************
	//绘制t_image中由frame数组表示的帧
	//frame为byte数组
	public final void drawFrameFromBytes(Graphics g,Image t_image,int x,int y,byte[] frame,int anchor)
	{
		if(integrityKey13!=LoadingCanvas.guardTable[13]){return;}
		// frame holds tx, ty, tw and th in that order; byte values above 127 are read as negative.
		drawAnchoredImage(g,t_image,x,y,frame[0],frame[1],frame[2],frame[3],anchor);
	}
	//frame为short数组
	public final void drawFrameFromShorts(Graphics g,Image t_image,int x,int y,short[] frame,int anchor)
	{
		if(integrityKey13!=LoadingCanvas.guardTable[13]){return;}
		drawAnchoredImage(g,t_image,x,y,frame[0],frame[1],frame[2],frame[3],anchor);
	}
	//绘锚定图像
	public final void drawAnchoredImage(Graphics g,Image t_image,int x,int y,int tx,int ty,int tw,int th,int anchor)
	{
		if(integrityKey11!=LoadingCanvas.guardTable[11]){return;}
		// Shows the region (tx, ty, tw, th) of t_image by clipping to a tw by th box at the
		// anchored point and drawing the whole image shifted by (tx, ty). VCENTER|HCENTER at (100,
		// 80) with tw 20, th 10, tx 40 and ty 0 clips to (90, 75, 20, 10) and draws the image at
		// (50, 75), so image column 40 lands at x 90.
		if(isVisible( x , y , tw , th , anchor))
		{	
			switch ( anchor )
			{
				case Graphics.BASELINE | Graphics.HCENTER:
					g.setClip(x - (tw >>> 1),y - th,tw,th);
					g.drawImage(t_image,x - tx - (tw >>> 1),y - ty - th,Graphics.TOP |Graphics.LEFT);
					break;
				case Graphics.BASELINE | Graphics.LEFT:
					g.setClip(x,y - th,tw,th);
					g.drawImage(t_image,x - tx,y - ty - th,Graphics.TOP | Graphics.LEFT);
					break;
				case Graphics.VCENTER | Graphics.HCENTER:
					g.setClip(x - (tw >>> 1),y - (th >>> 1),tw,th);
					g.drawImage(t_image,x - tx - (tw >>> 1),y - ty - (th >>> 1),Graphics.TOP |Graphics.LEFT);
					break;
				case Graphics.TOP | Graphics.HCENTER:
					g.setClip(x - (tw >>> 1),y,tw,th);
					g.drawImage(t_image,x - tx - (tw >>> 1),y - ty,Graphics.TOP | Graphics.LEFT);
					break;
				case 0:
				case Graphics.TOP | Graphics.LEFT:
					g.setClip(x,y,tw,th);
					g.drawImage(t_image,x - tx,y - ty,Graphics.TOP | Graphics.LEFT);
					break;
				case Graphics.TOP | Graphics.RIGHT:
					g.setClip(x - tw,y,tw,th);
					g.drawImage(t_image,x - tx - tw,y - ty,Graphics.TOP | Graphics.LEFT);
					break;
				default:break;
			}
			// Restores a full-screen clip so later drawing isn't confined to this frame.
			g.setClip(0,0,sc.screenInfo.width,sc.screenInfo.height);
		}
	}	
	//检测是否可作画
	public final boolean isVisible(int x,int y,int w,int h,int anchor)
	{
		if(integrityKey10!=LoadingCanvas.guardTable[10]){return false;}
		// In states 9 and 3 everything counts as visible. Otherwise only TOP|LEFT and
		// BASELINE|LEFT can pass, so other anchors draw only in those two states.
		if(sc.state==9||sc.state==3) 
		{
			return true;
		}
		switch ( anchor )
		{
			case Graphics.TOP | Graphics.LEFT:
				if (x > -w && x < sc.screenInfo.width && y > -h && y < sc.screenInfo.height)
				{
					return true;
				}
				break;
			case Graphics.BASELINE | Graphics.LEFT:
				// For BASELINE|LEFT the box spans y - h to y, so it overlaps the screen when 0 < y
				// < height + h.
				if (x > -w && x < sc.screenInfo.width && y > 0 && y < sc.screenInfo.height + h)
				{
					return true;
				}
				break;
			default:return false;
		}
		return false;
	
	}	
	//装载图片
	public final Image loadImage(String url)
	{
		if(integrityKey11!=LoadingCanvas.guardTable[11]){return null;}
		Image img_tmp = null;
		if(url == null)
		{
			log("图片路径为空!");
			// A null path is logged and throws, while a failed load is logged and returns null.
			throw new NullPointerException();
		}
		
		try
		{
			img_tmp = Image.createImage(url + ".png");
		} catch (Exception e)
		{
			log( ""+ url + ""+ e);
		}

		return img_tmp;
	}
	
	//填充颜色
	public final void fillBackground(Graphics g,int color)
	{
		if(integrityKey9!=LoadingCanvas.guardTable[9]){return;}
		g.setColor(color);
		g.fillRect(0,0,sc.screenInfo.width,sc.screenInfo.height);
	}
	
	//垃圾回收
	public final void collectGarbage()
	{
		if(integrityKey8!=LoadingCanvas.guardTable[8]){return;}
		//强制系统调用垃圾回收
		System.gc();

	}
	//显示日志
	public final void log(String out)
	{
		if(integrityKey8!=LoadingCanvas.guardTable[8]){return;}
		System.out.println(out);
	}
	//获得midi音乐
	public final Player loadMidi(String url)
	{
		if(integrityKey8!=LoadingCanvas.guardTable[8]){return null;}
		Player p = null;
		InputStream is = this.getClass().getResourceAsStream(url);
		try{
			// A loop count of -1 repeats the music without end; any failure, including a missing
			// resource, returns null.
			p = Manager.createPlayer(is, "audio/midi");
			p.setLoopCount(-1);

		} catch (Exception e){
		}
		
		return p;
	}
}
