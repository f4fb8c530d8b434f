/*
 * Runs the MIDlet lifecycle: the first startApp puts up a LoadingCanvas on its own thread, and
 * that thread later calls initView and showView to build the GameCanvas and make it current. Later
 * startApp calls, as on resume, only show the view again. Every method except startApp first
 * compares a static key with an entry of LoadingCanvas.guardTable and returns without acting when
 * they differ.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

//游戏MIDLET
public class GameMIDlet extends MIDlet
{
	//游戏画布
	public GameCanvas view;
	// 启局计数
	public static int startCount = 0;
	public static int integrityKey18=64605;
	public static int integrityKey19=46512;
	//创建显示
	public void createView()
	{
		if(integrityKey18!=LoadingCanvas.guardTable[18]){return;}
		view = new GameCanvas(this);
	}
	//显示当前视图
	public void showCurrent() throws MIDletStateChangeException
	{
		if(integrityKey18!=LoadingCanvas.guardTable[18]){return;}
		
		Display.getDisplay(this).setCurrent(view);
	}
	//销毁程序
	protected final void destroyApp(boolean unconditional)throws MIDletStateChangeException
	{
		
		if(integrityKey18!=LoadingCanvas.guardTable[18]){return;}
	}
	//暂停程序
	protected final void pauseApp() 
	{
		if(integrityKey18!=LoadingCanvas.guardTable[18]){return;}
		// pauseApp can arrive before the loading thread has created the view, so a null view is
		// skipped.
		if(view==null){return;}
		view.game.pauseGame();
	}
	//启动程序
	protected final void startApp() throws MIDletStateChangeException 
	{
		// 激活显示
		if ( startCount == 0 )
		{
			//启动Loading界面
			new LoadingCanvas(this).startThread();
			//计数加1
			startCount++;
		}
		else
		{
			//显示当前视图
			showCurrent();
		}
	}
	//初始化视图
	public void initView()
	{
		if(integrityKey19!=LoadingCanvas.guardTable[19]){return;}
		createView();
	}
	//显示视图
	public void showView() throws MIDletStateChangeException
	{
		if(integrityKey18!=LoadingCanvas.guardTable[18]){return;}
		showCurrent();
	}
}
