/*
 * Shows a game's local top-five leaderboard on a full-screen canvas, stores a new score in it, and
 * uploads a score or fetches the network leaderboard over SMS and HTTP. startGame or
 * viewLeaderboard starts a thread whose 100 ms loop repaints, acts on the key that keyPressed last
 * stored, and moves screenState on; paint draws whichever page that state selects. The board lives
 * in the parallel names and scores arrays and is kept as five records in the "score" record store,
 * while a flag in the "lxx" store remembers whether a network board has been shown. An upload
 * fetches an SMS service code and number by HTTP GET, sends a text message, then POSTs;
 * parseResponse turns the reply into displayLines for state 4. Name entry runs on a separate Form
 * whose commands come back through commandAction.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class ScoreScreen extends Canvas implements Runnable, CommandListener
{
    private String productCode; // 游戏的商品代码
    
    /**
     * Shared default font; row height, button size and every text offset below are worked out from
     * its height or string widths.
     */
    private static Font font;
    /**
     * One board row holds two text lines, the name above the score, plus 6 pixels; each row box is
     * drawn 4 pixels shorter, leaving a gap between rows.
     */
    private int rowHeight;
    /**
     * In state 4, true makes paint draw the network board from displayLines, and false makes it
     * draw the three error lines stored there.
     */
    private boolean uploadSucceeded;
    
    private Display display;
    private Displayable previousScreen;
    
    // 对话框变量
    private TextField nameField;
    private TextField pendingField;
    /**
     * Tells commandAction which dialog raised a command; showNameInput sets it to 1, and any value
     * other than 1 or 2 makes commandAction ignore the command.
     */
    private int dialogState;
    
    // 网络传输字符串
    private String downloadPath;
    
    // 游戏传进来
    private long timestamp;
    private int gameId;
    /**
     * Score given to startGame; viewLeaderboard sets it to 0, so a board-only query posts score=0.
     */
    private int score;
    
    // 记录本地的字符串，需要写入到RMS 的信息，String 的初始值在构造函数中设置
    private String playerName;
    /**
     * Sent as the last field of the SMS body and stored as record 2; the constructor sets a fixed
     * value and nothing here changes it.
     */
    private String passcode;
    private String smsBody;
    private String queryString;
    /**
     * Destination number for the SMS, taken from the text after '|' in the fetched SMS info.
     */
    private String smsNumber;
    
    // 其他
    private boolean running;
    private int screenWidth;
    private int screenHeight;
    /**
     * 1-based rank the new score would take on the local board, or scores.length + 1 when it beats
     * no entry.
     */
    private int insertIndex;
    /**
     * Added to the x position of network-board and error text; it stays 0 in this code.
     */
    private int horizontalOffset;
    
    // 本地记录的字符串，都显示在页面上
    private int rowCount;
    /**
     * Rows shown on the local board: 5, or 6 while the appended "你本次积分" row exists;
     * appendName/appendScore and trimRows keep it equal to the array lengths.
     */
    private int maxEntries;
    /**
     * Index of the last network-board row, so paint and paging cover entryCount + 1 rows;
     * parseResponse sets it.
     */
    private int entryCount;
    /**
     * Parallel to scores: index i holds rank i + 1; scores are decimal strings that startGame
     * parses as integers.
     */
    private String[] names;
    private String[] scores;
    
    // 输入框的命令
    private Command okCommand;
    /**
     * Both commands use the BACK type and the same priority, so commandAction tells them apart
     * only by identity.
     */
    private Command cancelCommand;
    
    private Form nameForm;
    
    // network 相关
    private String[] displayLines;
   
    /**
     * True from startGame until an upload finishes; it makes the left button read 上传 and sends
     * fire to state 2 instead of 3 or 8.
     */
    private boolean uploadMode;
    /**
     * Connection and streams of the current POST; connectAndPost fills them, closeConnection
     * closes them and sets them to null.
     */
    private HttpConnection httpConnection;
    private OutputStream outputStream;
    private InputStream inputStream;
    
    /**
     * Host and port the POST goes to, or names in the X-Online-Host header; a redirect in
     * connectAndPost replaces it for all later POSTs.
     */
    private String host;
    
    /**
     * Path part of the last redirect target; postRequest posts to it on the next loop pass.
     */
    private String redirectPath;
    /**
     * Every button is as wide as the label 返回 plus 2 pixels, whatever its own text.
     */
    private int buttonHeight;
    private int buttonWidth;

    
    /**
     * keyAction and keyCode hold the last press from keyPressed; the run loop reads them and
     * resets both to 0 once per tick.
     */
    private int keyAction;
    private int keyCode;
    private int rowsPerPage;
    
    
    /**
     * True once the SMS has gone out (and forced true for a query), so the loop skips fetching SMS
     * info and goes straight to the POST.
     */
    private boolean sendingSms;
    private boolean noLocalRecords; // 没有本地记录，或者 networkShown 等于false 时为true。此时查看会显示“你没有上传过记录”。

    private int pageIndex;  // 本地记录和从网络下载的记录通用的页面索引。
    
    /**
     * Raised each tick; paint uses its value mod 3 to make the page arrows bob by 0 to 2 pixels.
     */
    private int animationTick;
    /**
     * Page that run and paint act on: 0 local board, 1 new-score name prompt, 2 uploading, 3
     * querying, 4 network board or error, 8 no-upload notice.
     */
    public int screenState;
    
    /**
     * When true, HTTP requests go to a fixed gateway address with the real host in an
     * X-Online-Host header; when false they go straight to the host.
     */
    private boolean useLocalProxy;
    
    /**
     * Set by startGame when insertIndex falls inside the board; state 1 then inserts the score
     * instead of appending a "this time" row.
     */
    private boolean newHighScore;
    
    /**
     * Paths of the two SMS info pages; useFreeSms picks which one an upload fetches.
     */
    private String freeSmsInfoPath;
    private String paySmsInfoPath ;
    /**
     * Text before '|' in the SMS info; it opens the SMS body.
     */
    private String serviceCode;
    private boolean useFreeSms;
    
    public static boolean networkShown; // 显示过网络积分榜后设为真，并保存到 RMS 的 "lxx" 记录

    
    /**
     * Sets defaults, sizes the layout from the screen, reads the networkShown flag, then loads the
     * board from the "score" store, or writes a default board when the store is empty. Any
     * exception from the store is swallowed, leaving the fields set so far.
     */
    public ScoreScreen(Display disp, Displayable prevScreen)
    {
    	productCode = "SES700";
    	font = Font.getDefaultFont();
    	rowHeight = font.getHeight() * 2 + 6;
    	uploadSucceeded = false;
    	horizontalOffset = 0;
    	rowCount = 5;
    	maxEntries = 5;
    	entryCount = rowCount;
    	okCommand = new Command("确定", Command.BACK, 1);
    	cancelCommand = new Command("取消", Command.BACK, 1);
    	uploadMode = false;
    	httpConnection = null;
    	outputStream = null;
    	inputStream = null;
    	host = "www.scoreserver.example:80";
    	redirectPath = null;
    	buttonHeight = font.getHeight() + 4;
    	buttonWidth = font.stringWidth("返回") + 2;
    	rowsPerPage = 0;
    	sendingSms = false;
    	noLocalRecords = false;
    	pageIndex = 0;
    	animationTick = 0;
    	screenState = 0;
    	useLocalProxy = true;
    	newHighScore = false;
    	freeSmsInfoPath = "/scorewithprize/FreeSMSInfo.txt";
    	paySmsInfoPath = "/scorewithprize/PaySMSInfo.txt";
    	useFreeSms = true;
    	
    	
        // Full-screen mode comes before getWidth and getHeight, so the sizes read below cover the
        // whole display.
        super.setFullScreenMode(true);
        running = true;
        display = disp;
        previousScreen = prevScreen;
        passcode = "123456";
        screenWidth = getWidth();
        screenHeight = getHeight();
        downloadPath = "/scorewithprize/download.aspx";
        smsBody = "";
        
        // Rows that fit below the 32-pixel title with room left for the buttons; e.g. a 208-pixel
        // screen and a 14-pixel font give rowHeight 34 and (208 - 60) / 34 = 4 rows per page.
        rowsPerPage = (screenHeight - 60) / rowHeight;
        
        names = new String[rowCount];
        scores = new String[rowCount];
        
        // Must run before the record branch below, which copies networkShown into noLocalRecords.
        loadNetworkShownFlag();
        
        try 
        {
            RecordStore recordStore = RecordStore.openRecordStore("score", true);
            
            // Empty store: the five records are added in a fixed order so they get ids 1 to 5,
            // which the reads below and the setRecord calls in run depend on.
            if (recordStore.getNumRecords() <= 0)
            {
                // 没有本地记录
                noLocalRecords = true;
                
                playerName = "";

                // 写入 玩家姓名
                ByteArrayOutputStream os = null; 
                DataOutputStream output = null; 

                os = new ByteArrayOutputStream(); 
                output = new DataOutputStream(os);
                
                try 
                {
                    // Record 1: the player name, written with writeUTF and read back with readUTF.
                    output.writeUTF(playerName);
                    output.close(); 
                    os.close();          

                    byte data[] = os.toByteArray();
                    recordStore.addRecord(data, 0, data.length);
                }
                catch (IOException ex)
                { 
                }
                
                // 写入 passcode
                String passcodeString = passcode;
                byte[] passcodeBytes = passcodeString.getBytes();
                // Record 2: passcode bytes in the platform default encoding.
                recordStore.addRecord(passcodeBytes, 0, passcodeBytes.length);
                
                // 写入分数列表：
                
                // 初始化数组
                for (int i = 0; i < names.length; i++)
                    names[i] = "无数据";
                
                // Default board: five "无数据" names with score "0", so any positive score ranks
                // first.
                for (int i = 0; i < scores.length; i++)
                	scores[i] = "0";
                
                ByteArrayOutputStream out = null; 
                out = new ByteArrayOutputStream(); 
                DataOutputStream dOut = new DataOutputStream(out);                
                
                try 
                {
                    // Record 3: all five names, then all five scores, each as UTF; the readers
                    // below and in run use this same order.
                    for (int i = 0; i < names.length; i++)
                        dOut.writeUTF(names[i]);
                    
                    for (int i = 0; i < names.length; i++)
                        dOut.writeUTF(scores[i]);

                    dOut.close(); 
                    out.close(); 
                    byte data[] = out.toByteArray();
                    try 
                    {
                        recordStore.addRecord(data, 0, data.length);
                    }
                    catch (RecordStoreNotOpenException ex) 
                    {
                    }
                    catch (RecordStoreException ex)
                    {
                    }
                }
                catch (IOException ex)
                { 
                }
                
                // 写入timestamp
                timestamp = System.currentTimeMillis();
                String timestampStr = String.valueOf(timestamp);

                byte[] bytes = timestampStr.getBytes();
                // Record 4: the creation time in milliseconds as decimal text; later sessions keep
                // this value and send it as mc.
                recordStore.addRecord(bytes, 0, bytes.length);
                
                // 写入各个string 的长度
                byte[] array = new byte[2 + names.length * 2 + 1];
                // Record 5 is a length table: [0] name length, [1] passcode length, [2+2i] and
                // [3+2i] the name and score lengths of row i, and the last byte the timestamp text
                // length; with five rows that is 13 bytes.
                array[0] = (byte)playerName.length();
                array[1] = (byte)passcode.length();
                array[2 + names.length * 2] = (byte)timestampStr.length();
                for (int i = 0; i < names.length; i++)
                {
                	array[2 + i * 2] = (byte)names[i].length();
                    array[2 + i * 2 + 1] = (byte)scores[i].length();
                }
                recordStore.addRecord(array, 0, array.length);
            }
            else
            {
                // An existing store only counts as having records once a network board has been
                // shown.
                noLocalRecords = !networkShown;
                byte array[] = recordStore.getRecord(5); 
                int offset1 = 0;

                // The last byte of the length table gives the timestamp text length, used below to
                // cut record 4 before parsing it.
                int length1 = (int)array[array.length - 1];
                
                System.out.println(length1);
                
                // 读取玩家姓名
                try
                {
                    byte[] data = recordStore.getRecord(1);
                    ByteArrayInputStream in = new ByteArrayInputStream(data);
                    DataInputStream dIn = new DataInputStream(in);
                    
                    playerName = dIn.readUTF();

                    in.close();
                    dIn.close();
                }
                catch (InvalidRecordIDException ex) 
                {
                }
                catch (RecordStoreNotOpenException ex) 
                {
                }
                catch (RecordStoreException ex) 
                {
                }
                
                // 读取passcode
                byte[] passcodeBytesFromStore = recordStore.getRecord(2);
                
                // 读取timestamp
                byte[] timestampBytesFromStore = recordStore.getRecord(4);
                String timestampStr = new String(timestampBytesFromStore);
                
                // E.g. a 13-digit millisecond timestamp has a last table byte of 13, so
                // substring(0, 13) keeps all of its digits.
                timestamp = Long.parseLong(timestampStr.substring(0,length1));
                
                // 读取分数列表
                try
                {
                    byte[] data = recordStore.getRecord(3);
                    ByteArrayInputStream in = new ByteArrayInputStream(data);
                    DataInputStream dIn = new DataInputStream(in);
                    
                    // Reads names and then scores in the order record 3 was written; scores are
                    // trimmed because startGame parses them as integers.
                    for (int i = 0; i < names.length; i++)
                    {
                        names[i] = "";
                        names[i] = dIn.readUTF();
                    }

                    for (int i = 0; i < scores.length; i++)
                    {
                        scores[i] = "";
                        scores[i] = dIn.readUTF();
                        scores[i] = scores[i].trim();
                    }

                    in.close();
                    dIn.close();
                }
                catch (InvalidRecordIDException ex) 
                {
                }
                catch (RecordStoreNotOpenException ex) 
                {
                }
                catch (RecordStoreException ex) 
                {
                }
            }
            
            // Closing here is skipped if a read above throws, as the outer catch jumps past it.
            recordStore.closeRecordStore();
            
        }
        catch (Exception e) 
        {

        }
    }
    

    /**
     * Entry after a game: works out where the new score would rank, starts the loop thread and
     * shows the canvas in state 1 with uploadMode on.
     */
    public final void startGame(int gameID, int newScore)
    {
        pageIndex = 0;
    	animationTick = 0;
        screenState = 0;

        // Drops an extra "this time" row left from an earlier call, so the rank search below sees
        // only the stored rows.
        this.trimRows();
        
        gameId = gameID;
        score = newScore;
        
        running = true;
        new Thread(this).start();
               
        // Counting down and overwriting leaves the smallest i whose row the score beats; e.g.
        // scores 100, 80, 60, 40, 20 and score 70 set 5, 4 and then 3, and stop changing at 80,
        // giving rank 3.
        insertIndex = scores.length + 1;
        for (int i = scores.length; i > 0; i--)
        {
        	if (score > Integer.parseInt(scores[i - 1].trim()))
        		insertIndex = i;            
        }
        
        screenState = 1;
        pageIndex = 0;
        uploadMode = true;

        // A score that beats no row leaves insertIndex at length + 1, so state 1 appends it as a
        // "this time" row instead of storing it.
        newHighScore = (insertIndex != (scores.length + 1));

        display.setCurrent(this);
    }
    
    
    /**
     * Entry for viewing only: shows the local board in state 0 with uploadMode off, so fire leads
     * to the network query (state 3) or to the notice page (state 8).
     */
    public final void viewLeaderboard(int gameID)
    {
        gameId = gameID;
        score = 0;
        pageIndex = 0;
        animationTick = 0;
        screenState = 0;
        uploadMode = false;
        
        this.trimRows();

        running = true;
        new Thread(this).start();
        display.setCurrent(this); 
    } 
    
    /**
     * Each 100 ms tick repaints, waits for the frame, then acts on the key stored since the last
     * tick for the current state. Network work in states 2 and 3 runs inline, so the "please wait"
     * page painted just before stays up and no keys are handled until it returns.
     */
    public final void run()
    {
        int prevState = 0;
        while (running)
        {
            animationTick++;

            // A state change seen on the previous tick resets paging, so every page opens at its
            // first page.
            if (prevState != screenState)
                pageIndex = 0;            

            repaint();
            // Forces the frame out before a possibly long network call below.
            serviceRepaints();

            prevState = screenState;
            
            switch (screenState)
            {
            // 正常状态，显示本地积分榜
            case 0:
                if ((keyAction == UP || keyAction == -1) && pageIndex > 0)
                    pageIndex--;
                // The last page index is (rowCount - 1) / rowsPerPage; e.g. 5 rows and 4 per page
                // give (5 - 1) / 4 = 1, two pages.
                if (keyAction == DOWN && pageIndex < (rowCount - 1) / rowsPerPage)
                    pageIndex++;
                // Key code -7 leaves: the extra row is dropped and the loop stops via
                // exitToPrevious.
                if (keyCode == -7) // 返回
                {
                    this.trimRows();
                    exitToPrevious();
                }
                // Fire or the other listed codes act as the left button, whose label paint picks
                // from uploadMode.
                if (keyAction == FIRE || keyAction == -5 || keyCode == -6)
                {
                    if (uploadMode)
                    {
                        screenState = 2; // 转入上传状态
                    }
                    else
                    {
                        if (noLocalRecords) // 没有以前的记录，直接显示以前没有记录可以上传！
                            screenState = 8;
                        else
                            screenState = 3; // 转入下载页面
                    }
                }
                break;
                
            // 新高分，要求输入姓名，然后插入到适当的行并保存；否则在末尾追加本次积分。然后回到状态 0。
            case 1:
                if (keyCode == -7) // 返回
                {
                    this.trimRows();
                    exitToPrevious();
                }
                // Key code -6 confirms; with no name set the name form opens, and the score is
                // only stored on a later press once a name exists.
                if (keyCode == -6)
                {
                    if (playerName == " " || playerName.length() == 0)
                    {
                        showNameInput();
                    }
                    else
                    {
                        if (newHighScore) // 新高分，加到本地记录并保存
                        {
                            // Shifts rows from insertIndex down by one, dropping the last; e.g.
                            // insertIndex 3 copies row 3 to 4 and row 2 to 3, then the player goes
                            // into row 2.
                            for (int i = names.length - 1; i >= insertIndex; i--)
                            {
                                names[i] = names[i-1];
                                scores[i] = scores[i-1];
                            }

                            names[insertIndex - 1] = playerName;
                            scores[insertIndex - 1] = "" + score;
                            
                            // 保存到本地记录
                            try 
                            {           
                            	// Rewrites records 1, 2, 3 and 5 in place by id with the same
                            	// layout the constructor used; record 4 keeps its timestamp.
                            	RecordStore recordStore = RecordStore.openRecordStore("score", true);
                            	
                                recordStore.getNumRecords();
                                
                                ByteArrayOutputStream os = null; 
                                DataOutputStream output = null; 

                                os = new ByteArrayOutputStream(); 
                                output = new DataOutputStream(os);
                                
                                try 
                                {
                                    output.writeUTF(playerName);
                                    output.close(); 
                                    os.close();          

                                    byte data[] = os.toByteArray();
                                    recordStore.setRecord(1, data, 0, data.length);
                                }
                                catch (IOException ex)
                                { 
                                }
                                
                                // passcode
                                String passcodeString = passcode;
                                byte[] passcodeBytes = passcodeString.getBytes();
                                recordStore.setRecord(2, passcodeBytes, 0, passcodeBytes.length);
                                
                                // 分数列表
                                ByteArrayOutputStream out = null; 
                                out = new ByteArrayOutputStream(); 
                                DataOutputStream dOut = new DataOutputStream(out);                
                                
                                try 
                                {
                                    for (int i = 0; i < names.length; i++)
                                        dOut.writeUTF(names[i]);
                                    
                                    for (int i = 0; i < names.length; i++)
                                        dOut.writeUTF(scores[i]);

                                    dOut.close(); 
                                    out.close(); 
                                    byte data[] = out.toByteArray();
                                    try 
                                    {
                                        recordStore.setRecord(3, data, 0, data.length);
                                    }
                                    catch (RecordStoreNotOpenException ex) 
                                    {
                                    }
                                    catch (RecordStoreException ex)
                                    {
                                    }
                                }
                                catch (IOException ex)
                                { 
                                }                                             
                                
                                
                                // timestamp
                                String timestampStr = String.valueOf(timestamp);
                                
                                byte[] array = new byte[2 + names.length * 2 + 1];
                                array[0] = (byte)playerName.length();
                                array[1] = (byte)passcode.length();
                                array[2 + names.length * 2] = (byte)timestampStr.length();
                                for (int i = 0; i < names.length; i++)
                                {
                                    array[2 + i * 2] = (byte)names[i].length();
                                    array[2 + i * 2 + 1] = (byte)scores[i].length();
                                }
                                recordStore.setRecord(5, array, 0, array.length);
                                recordStore.closeRecordStore();
                            }
                            catch (Exception e) 
                            {

                            }
                        }                            
                        else // 不是新高分，在列表末尾追加〔你本次积分〕项目
                        {
                            // rowCount goes up together with both arrays, so paint, trimRows and
                            // the arrays keep the same count.
                            rowCount++;
                            appendName("你本次积分");
                            appendScore("" + score);
                        }

                        // Whether stored or appended, the player then sees the local board, where
                        // fire starts the upload.
                        screenState = 0;
                    }                    
                }
                // Fire opens the name form, letting the player change the name before confirming
                // with -6.
                if (keyAction == FIRE || keyAction == -5)
                {
                    showNameInput();
                }                    
                break;
                
            case 2:
            case 3:
            
                String response = "";
                String smsInfo = "";
                // Error flags start cleared each tick; error1 also decides below whether a state-2
                // pass without an SMS returns to state 0.
                boolean error1 = false, error2 = false;
                
                // 先从服务器取得短信信息
                if (screenState == 2 && !sendingSms)
                {
                    error1 = false;
                    try
                    {
                        // useFreeSms picks which SMS info page is fetched; a reply without '|'
                        // counts as a failure like a network error.
                        if (useFreeSms)
                            smsInfo = httpGet(freeSmsInfoPath);
                        else
                            smsInfo = httpGet(paySmsInfoPath);
                        // 没有竖线的回复不是短信信息
                        if (smsInfo.indexOf('|') == -1)
                            error1 = true;
                    }
                    catch (Exception ex)
                    {
                        error1 = true;
                    }
                    
                    // On failure the state becomes 4 here, which also skips the SMS step below,
                    // since that step checks for state 2.
                    if (error1)
                    {
                        displayLines = new String[3];
                        displayLines[0] = "网络连接失败";
                        displayLines[1] = "请检查手机设";
                        displayLines[2] = "置，然后再试！";
                        uploadSucceeded = false;
                        screenState = 4;
                    }
                    else
                    {
                        parseSmsInfo(smsInfo);
                    }
                }            
                
		        //----------------------------------------------------------------------------
		        // 发送短信
		        //----------------------------------------------------------------------------
		        if (screenState == 2 && !sendingSms)
		        {
	                // Body fields joined by '_': service code with a fixed tag, then timestamp,
	                // game id, product code, score, URL-encoded name and passcode.
	                smsBody = serviceCode + " 0*SCO" + "_" + timestamp + "_" + gameId + "_" + productCode + "_" + score + "_" +
	                          urlEncode(playerName) + "_" + passcode;
	                
	                // 发送短信，返回是否成功
	                sendingSms = sendSms();
		        }            

                // 如果是下载网络排行榜，不需要上传。
                if (screenState == 3)
                    sendingSms = true;
                // A query always posts; an upload posts only after sendSms succeeded, and a failed
                // send with no fetch error falls to the else branch and back to state 0.
                if (sendingSms)
                {
                    if (screenState == 2) // 已经上传过，以后查看时不再显示没有上传过记录
                        noLocalRecords = false; 

                    error2 = false;
                    try
                    {
                    	// The same timestamp goes in the SMS body and here as mc, together with
                    	// score and game id.
                    	queryString = "mc=" + timestamp + "&score=" + score + "&gameid=" + gameId;
                        response = postRequest(downloadPath, queryString);
                    }
                    catch (Exception ex)
                    {
                        error2 = true;
                    }
                    
                    if (error2)
                    {
                        displayLines = new String[3];
                        displayLines[0] = "网络连接失败";
                        displayLines[1] = "请检查手机设";
                        displayLines[2] = "置，然后再试！";
                        uploadSucceeded = false;
                        screenState = 4;
                    }
                    else
                    {
                        // parseResponse reads screenState, still 2 or 3 at this point, to choose
                        // the extra row it adds, so state 4 is set only after it.
                        parseResponse(response);
                        uploadMode = false;                    
                        uploadSucceeded = true;
                        sendingSms = false; 
                        screenState = 4;                
                    }
                }
                else if (!error1)
                    screenState = 0;
                break;
                
            // Back returns to the local board and trims the extra row; up and down page through
            // entryCount + 1 rows.
            case 4:
                // 显示网络积分榜或者错误信息
                if (keyCode == -7) // 返回
                {
                    screenState = 0;
                    this.trimRows();
                }
                
                if ((keyAction == UP || keyAction == -1) && pageIndex > 0)
                    pageIndex--;
                // The last page index is entryCount / rowsPerPage; e.g. entryCount 5 and 4 rows
                // per page allow pages 0 and 1.
                if ((keyAction == DOWN || keyAction == -2) && pageIndex < entryCount / rowsPerPage)
                    pageIndex++;
                break;
                
            case 8:
                // Any of these keys closes the notice and returns to the local board.
                if (keyAction == FIRE || keyCode == -6 || keyAction == -5)
                    screenState = 0;
                break;
            }

        // Clearing after each tick means a press is acted on at most once, and only by the state
        // current at that tick.
        keyAction = 0;
        keyCode = 0;

        try 
        { 
            Thread.sleep(100); 
        }
        catch (Exception e) 
        {
        }        
        }

        // Reached once exitToPrevious clears running; a new thread is started by the next
        // startGame or viewLeaderboard.
        running = false;
    }

    /**
     * Clears to the background colour, then draws the page for screenState; every page shares the
     * two-pixel frame drawn last.
     */
    public final void paint(Graphics graphics)
    {
        graphics.setColor(0x8396c3);
        graphics.fillRect(0, 0, screenWidth, screenHeight + 20);
        graphics.setColor(0x000000);

        switch (screenState)
        {
        case 0: // 显示一页排行榜
            // 显示排行标题
            graphics.setColor(0xcbd8f2);
            graphics.drawString("本地积分榜", screenWidth / 2, 4, Graphics.TOP | Graphics.HCENTER);
            // Draws from row pageIndex * rowsPerPage up to one page further, stopping at rowCount;
            // each y is relative to the page's first row, starting 32 pixels down.
            for (int i = pageIndex * rowsPerPage; i < rowCount && i < pageIndex * rowsPerPage + rowsPerPage; i++)
            {
            // 显示一行排行
                // 底色
                graphics.setColor(0xcbd8f2);
                graphics.fillRect(5, 32 + (i - pageIndex * rowsPerPage) * rowHeight, screenWidth - 10, rowHeight - 4);
                graphics.setColor(0x122c71);
                graphics.drawRect(5, 32 + (i - pageIndex * rowsPerPage) * rowHeight, screenWidth - 10, rowHeight - 4);
                // 显示排名
                graphics.setColor(0x000000);
                // Index 5 is the appended "this time" row, which gets no rank number.
                if (i != 5)
                {
                    graphics.drawString("" + (i + 1), 8, 39 + (i - pageIndex * rowsPerPage) * rowHeight, Graphics.TOP | Graphics.LEFT);
                }
                // 显示玩家姓名
                graphics.setColor(0x000000);
                graphics.drawString(names[i], screenWidth / 2 + 2, 34 + (i - pageIndex * rowsPerPage) * rowHeight, Graphics.TOP | Graphics.HCENTER);
                // 显示玩家积分       
                graphics.drawString(scores[i], screenWidth / 2 + 2, 34 + font.getHeight() + (i - pageIndex * rowsPerPage) * rowHeight, Graphics.TOP | Graphics.HCENTER);
            }
            // 显示翻页箭头
            if (pageIndex > 0)
                drawArrow(screenWidth / 2, 23 + animationTick % 3, graphics, true);
            // Uses the same last-page test as run, so the down arrow shows only when paging down
            // is possible.
            if (pageIndex < (rowCount - 1) / rowsPerPage)
                drawArrow(screenWidth / 2, 36 + rowsPerPage * rowHeight - animationTick % 3, graphics, false);            

            // 显示“上传”和“返回”按钮
            if (uploadMode)
                drawButton(buttonWidth / 2 + 3, screenHeight - buttonHeight - 2, "上传", graphics);
            else
                drawButton(buttonWidth / 2 + 3, screenHeight - buttonHeight - 2, "查看", graphics);
            
            drawButton(screenWidth - buttonWidth / 2 - 3, screenHeight - buttonHeight - 2, "返回", graphics);
            break;
        
        case 4: // 上传或查询完成：失败时显示错误信息，成功时显示网络排行榜。
            // Error lines are centred in steps of 20 pixels starting 50 pixels above the screen
            // middle.
            if (!uploadSucceeded)
            {
                // 列出错误消息
                for (int i = 0; i < displayLines.length; i++)
                    graphics.drawString(displayLines[i], screenWidth / 2 + horizontalOffset, screenHeight / 2 - 50 + i * 20, Graphics.TOP | Graphics.HCENTER);
            }             
            else
            {
                // 显示排名标题
                graphics.setColor(0xcbd8f2);
                graphics.drawString("网络积分榜", screenWidth / 2, 4, Graphics.TOP | Graphics.HCENTER);
                
                // Each paint of a network board sets and stores the flag, so later sessions treat
                // the local records as uploaded.
                networkShown = true;
                saveNetworkShownFlag();
                
                // 列出最新的网络排行榜名列表
                for (int i = pageIndex * rowsPerPage; i < entryCount + 1 && i < pageIndex * rowsPerPage + rowsPerPage; i++)
                {
                    // 显示底色
                    graphics.setColor(0xcbd8f2);
                    graphics.fillRect(5, 32 + (i - pageIndex * rowsPerPage) * rowHeight, screenWidth - 10, rowHeight - 4);
                    graphics.setColor(0x122c71);
                    graphics.drawRect(5, 32 + (i - pageIndex * rowsPerPage) * rowHeight, screenWidth - 10, rowHeight - 4);
                    
                    // 显示排名
                    graphics.setColor(0x000000);
                    // Each network row takes three consecutive displayLines strings: rank, name,
                    // then score.
                    graphics.drawString(displayLines[i * 3], 8 + horizontalOffset, 39 + (i - pageIndex * rowsPerPage) * rowHeight, Graphics.TOP | Graphics.LEFT);

                    // 显示姓名
                    graphics.setColor(0x000000);
                    graphics.drawString(displayLines[i * 3 + 1], screenWidth / 2 + 2 + horizontalOffset, 34 + (i - pageIndex * rowsPerPage) * rowHeight, Graphics.TOP | Graphics.HCENTER);

                    // 显示积分
                    graphics.drawString(displayLines[i * 3 + 2], screenWidth / 2 + 2 + horizontalOffset, 34 + font.getHeight() + (i - pageIndex * rowsPerPage) * rowHeight, Graphics.TOP | Graphics.HCENTER);
                }
                
                // 显示向上向下箭头
                if (pageIndex > 0)
                    drawArrow(screenWidth / 2, 23 + animationTick % 3, graphics, true);
                if (pageIndex < entryCount / rowsPerPage)
                    drawArrow(screenWidth / 2, 36 + rowsPerPage * rowHeight - animationTick % 3, graphics, false);
            }
            drawButton(screenWidth - buttonWidth / 2 - 3, screenHeight - buttonHeight - 2, "返回", graphics);
            break;
            
        case 2:
            // 上传中
        case 3:
            // 查询中
            graphics.setColor(0x000000);
            String[] dialogStr = {"正在上传成绩", "正在查询高分"};
            // screenState - 2 picks the upload text for state 2 and the query text for state 3.
            graphics.drawString(dialogStr[screenState - 2], screenWidth / 2, screenHeight / 2 - 30, Graphics.TOP | Graphics.HCENTER);            
            graphics.drawString("请稍候......", screenWidth / 2, screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
            break;

        // 没有上传过记录的提示页面
        case 8:
            graphics.setColor(0x000000);
            graphics.drawString("你没有上传", screenWidth / 2, screenHeight / 2 - 30, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString("过记录", screenWidth / 2, screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
            drawButton(buttonWidth / 2 + 3, screenHeight - buttonHeight - 2, "确定", graphics);
            break;
        
        // 输入页面，提示输入姓名  
        case 1:
            graphics.drawString("高分！", 20, 10, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("请输入姓名:", 20, 30, Graphics.TOP | Graphics.LEFT);
            drawButton(buttonWidth / 2 + 3, screenHeight - buttonHeight - 2, "确定", graphics);
            drawButton(screenWidth - buttonWidth / 2 - 3, screenHeight - buttonHeight - 2, "取消", graphics);
            
            // 显示输入框
            graphics.setColor(0xf8f8f8);
            // The input box sits below the two prompt lines, 20 pixels plus two font heights plus
            // 4 down.
            graphics.fillRect(5, 20 + font.getHeight() * 2 + 2 * 2, screenWidth - 10, font.getHeight() + 2);
            graphics.setColor(0x000000);
            graphics.drawString(playerName, screenWidth / 2, 20 + font.getHeight() * 2 + 2 * 2, Graphics.TOP | Graphics.HCENTER);
        
            break;
        }
        
        // 绘制窗口边框
        graphics.setColor(0x122c71);
        graphics.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
        graphics.drawRect(1, 1, screenWidth - 3, screenHeight - 3);

        graphics.setClip(0, 0, 176, 208); 
        graphics.setColor(0xff0000);
    }

    /**
     * Only stores the press; the run thread acts on it on its next tick.
     */
    public final void keyPressed(int keyCode)
    {
        this.keyCode = keyCode;        
        keyAction = getGameAction(keyCode);
    }
    
    /**
     * Grows names by one slot with name last; the caller raises rowCount itself.
     */
    private void appendName(String name)
    {
        int backupLen = names.length;
        int len = backupLen + 1;

        String[] backup = new String[len];
        String[] backup2 = new String[] {name};
        
        System.arraycopy(names, 0, backup, 0, backupLen);
        System.arraycopy(backup2, 0, backup, len - 1, 1);

        names = new String[len];
        System.arraycopy(backup, 0, names, 0, len);
    }
    
    /**
     * Same as appendName, for the scores array.
     */
    private void appendScore(String score)
    {
        int backupLen = scores.length;
        int len = backupLen + 1;

        String[] backup = new String[len];
        String[] backup2 = new String[] {score};
        
        System.arraycopy(scores, 0, backup, 0, backupLen);
        System.arraycopy(backup2, 0, backup, len - 1, 1);

        scores = new String[len];
        System.arraycopy(backup, 0, scores, 0, len);
    }
   
    /**
     * Drops the last name; names must hold at least one entry.
     */
    private void removeLastName()
    {
        int len = names.length - 1;
        String[] backup = new String[len];
        
        System.arraycopy(names, 0, backup, 0, len);

        names = new String[len];
        System.arraycopy(backup, 0, names, 0, len);
    }
    
    private void removeLastScore()
    {
        int len = scores.length - 1;
        String[] backup = new String[len];
        
        System.arraycopy(scores, 0, backup, 0, len);

        scores = new String[len];
        System.arraycopy(backup, 0, scores, 0, len);
    }
    
    /**
     * Removes the one appended row when the board has more than five, shrinking rowCount, names
     * and scores together; at five rows it does nothing.
     */
    private void trimRows()
    {
        if (rowCount > 5)
        {
            rowCount--;
            removeLastName();
            removeLastScore();
        }
    }
    
    /**
     * Closes the input stream, then the output stream, then the connection, setting each field to
     * null so a later call skips it; a close that throws stops the rest.
     */
    private void closeConnection() throws Exception
    {
        if (inputStream != null)
        {
            inputStream.close();
            inputStream = null;
        }
        if (outputStream != null)
        {
            outputStream.close();
            outputStream = null;
        }
        if (httpConnection != null)
        {
            httpConnection.close();
            httpConnection = null;
        }

        if (httpConnection != null)
        {
            httpConnection.close();
            httpConnection = null;
        }
    }
    
    /**
     * Posts query to path, following temporary redirects, then reads the whole reply body and
     * returns it decoded as UTF-8. It uses the connection fields that connectAndPost leaves open.
     */
    private String postRequest(String path, String query) throws IOException
    {
        // 关闭之前的连接
        try
        {
            closeConnection();
        }
        catch (Exception ex) 
        {
        }

        try
        {
            try
            {   
                for (;;)
                {
                    // connectAndPost returns true on a temporary redirect after storing the new
                    // path and host, so the loop posts again to the new place until a reply is not
                    // a redirect.
                    if (connectAndPost(path, query))
                        path = redirectPath;
                    else
                        break;
                }       
            }
            catch (Exception ex) 
            {

            }
            
            if (screenState == 100) // 返回
                return " ";        
            
            // Reads byte by byte until end of stream into a 1000-byte buffer, then copies the
            // filled part so the String is built from exactly the bytes read.
            byte array[] = new byte[1000];
            int length = 0;
            int ch = 0;
            while ((ch = inputStream.read()) != -1)
            {
                array[length] = (byte)ch;
                length++;
            }
                    
            // 把得到的字节流重新装入数组，因为返回的原始数组有冗余空间。
            byte[] array2 = new byte[length];
            for (int i = 0; i < array2.length; i++)
                array2[i] = array[i];
            
            // 把字节流转换为字符串
            String response = new String(array2, 0, length, "UTF-8");
            
            return response;
        }
        finally
        {
            // Closes the streams and connection even when reading fails; the fields still hold
            // these objects until the next closeConnection.
            if (outputStream != null)
                outputStream.close();
            if (inputStream != null)
                inputStream.close();
            if (httpConnection != null)
                httpConnection.close();
        }
    }
    
    // 发送 POST 请求；返回 true 表示服务器要求重定向
    private boolean connectAndPost(String path, String query) throws Exception
    {
        // Any earlier connection is closed first, so each redirect hop opens fresh fields.
        try
        {
            closeConnection();
        }
        catch (Exception ex) 
        {
        }

        
        // Through the gateway the URL keeps only the path and the real host goes in X-Online-Host;
        // directly, the host is part of the URL.
        if (useLocalProxy)
        {
            httpConnection = (HttpConnection)
                                Connector.open("http://10.0.0.172:80" + path);
            
            httpConnection.setRequestMethod(HttpConnection.POST);
            httpConnection.setRequestProperty("X-Online-Host", "" + host);
        }
        else
        {
            httpConnection = (HttpConnection)
                                Connector.open("http://" + host + path);
            
            httpConnection.setRequestMethod(HttpConnection.POST);
        }
        
        httpConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        httpConnection.setRequestProperty("Connection", "close");
        httpConnection.setRequestProperty("Pragma", "no-cache");
        
        // The form body is written before the input stream opens, since opening input sends the
        // request and ends the chance to write.
        outputStream = httpConnection.openOutputStream();
        outputStream.write(query.getBytes());
        inputStream = httpConnection.openInputStream();

        int responseCode = httpConnection.getResponseCode();

        if (responseCode == HttpConnection.HTTP_MOVED_TEMP)
        {
            // 获得重定向的URL
            redirectPath = httpConnection.getHeaderField("Location").trim();

            host = redirectPath.substring(0, 7);
            host = redirectPath.substring(7, redirectPath.length());
            int index = host.indexOf("/");
            host = redirectPath.substring(7, index + 7);
            redirectPath = redirectPath.substring(index + 7, redirectPath.length());

            return true;
        }
        else
        {
            return false;
        }
    }
    
    // 发送短信
    private boolean sendSms()
    {
        // Starts true and becomes false on any failure, including a failed close after the send
        // went through.
        boolean result = true;
        String addrText = "sms://" + smsNumber;
        MessageConnection messageConn = null;
        
        try
        {
            // Open a message connection
            messageConn = (MessageConnection) Connector.open(addrText);

            // Construct the message to send
            TextMessage textMsg = (TextMessage) messageConn.newMessage(
                    MessageConnection.TEXT_MESSAGE);
            textMsg.setAddress(addrText);
            textMsg.setPayloadText(smsBody);

            // Send the message
            messageConn.send(textMsg);
        }
        catch (Throwable error)
        {
            result = false;
        }
        
        if (messageConn != null)
        {
            try
            {
                messageConn.close();
            }
            catch (IOException ioe)
            {
                result = false;
            }
        }

        return result;
    }

    /**
     * Handles the form commands; after an OK or cancel it shows the canvas again and drops the
     * form, while unknown commands leave the form up.
     */
    public final void commandAction(Command c, Displayable d)
    {
        switch (dialogState)
        {
        // 输入姓名
        case 1:
            // An invalid name returns before setCurrent, so the form stays open behind the alert
            // and the player can edit and confirm again.
            if (c == okCommand)
            {
                if (!validateName())
                    return;

                // The name is trimmed before storing; validateName checked the untrimmed text.
                playerName = nameField.getString().trim();
            }
            else if (c == cancelCommand) // 取消
            {
                // 不修改姓名
            }
            else
                return;
            break;

        // In dialog state 2 both commands just return to the canvas; the field's text is read but
        // not kept.
        case 2:
            if (c == okCommand)
            {
                String testMsg = pendingField.getString();
            }
            else if (c == cancelCommand) // 取消
            {
                // 什么也不做
            }
            else
                return;
            break;
        default:
            return;
        }

        display.setCurrent(this);
        nameForm = null;
    }

    /**
     * Counts printable ASCII from '!' to '~' as width 1 and all else as width 2, allowing 1 to 8;
     * e.g. "ab中" gives 1 + 1 + 2 = 4 and passes, "张三李四王" gives 10 and fails, and a space counts 2
     * since it is below '!'.
     */
    private boolean validateName()
    {
        boolean ret = true;  // 用户名合法
        String fieldString = nameField.getString();
        
        int len = 0;
        char ch;
        
        if (fieldString.length() == 0)
            ret = false;
        
        for (int i = 0; i < fieldString.length(); i++)
        {
            ch = fieldString.charAt(i);
            if (ch < '!' || ch > '~')
                len += 2;
            else
                len += 1;
        }
        
        if (len > 8)
            ret = false;
        
        if (!ret)
        {            
            Alert alt =
                new Alert(
                "错误！",
                "用户名英文数字不超过8个字符，中文不超过4个字符，请正确输入您的用户名，然后再试！",
                null, null);
            // The alert closes after 2000 ms, and the display returns to the name form.
            alt.setTimeout(2000);
            display.setCurrent(alt);
        }
        
        return ret;        
    }
   
    private void showNameInput()
    {
        // Pre-filled with the current name and limited to 8 characters, so four wide characters
        // reach the width limit before the field is full.
        nameField = new TextField("姓名:", playerName, 8, TextField.ANY);
        nameForm = new Form("输入姓名");
        nameForm.append(nameField);
        nameForm.append("姓名是由英文字符和数字或中文组成，英文数字不超过8个字符，中文不超过4个字符。\n");
        nameForm.addCommand(okCommand);
        nameForm.addCommand(cancelCommand);
        // dialogState 1 routes this form's commands to the name branch of commandAction.
        dialogState = 1;
        display.setCurrent(nameForm);
        nameForm.setCommandListener(this);
    }

    /**
     * Keeps printable ASCII from '!' to '~' as is and percent-encodes everything else as UTF-8;
     * e.g. "a b" becomes "a%20b".
     */
    private String urlEncode(String source)
    {
        String outputStr = "";
        
        char[] a = source.toCharArray();
        
        for (int i = 0; i < a.length; i++)
        {
            if (a[i] < 0x21 || a[i] > 0x7E)
                outputStr += encodeChar(a[i]);
            else 
                outputStr += a[i];
        }
        
        return outputStr;
    }
    
    // 把一个字符按 UTF-8 编码为一到三个 %XX
    private String encodeChar(char ch)
    {
        String outputStr = "";
            
        int c1, c2, c3;
       
        // Below 0x80 a single %XX is returned; e.g. a space gives "%20".
        c1 = ch;
        if (c1 < 0x80)
            return "%" + hexDigit(c1 >> 4) + hexDigit(c1 & 0xF);

        // Splits the char into UTF-8 parts: c3 holds the low 6 bits, c2 the next 6 and c1 the top
        // 4 under the 1110 lead. E.g. '中' (0x4E2D) gives E4, B8, AD; 'é' (0xE9) is below 0x800, so
        // c2 0x83 gains 0x40 to become lead byte C3 and the result is "%C3%A9".
        c3 = (0x80 | (c1 & 0x3F));
        c2 = (0x80 | ((c1 >> 6) & 0x3f));
        c1 = (0xE0 | ((c1 >> 12) & 0xf));                    
        
        // 两字节时 c2 就是首字节 110xxxxx
        if (ch < 0x800)
            c2 |= 0x40;
        else
            outputStr += "%" + hexDigit(c1 >> 4) + hexDigit(c1 & 0xF);  
        
        outputStr += "%" + hexDigit(c2 >> 4) + hexDigit(c2 & 0xF); 
        
        outputStr += "%" + hexDigit(c3 >> 4) + hexDigit(c3 & 0xF);                
        
        return outputStr;
    }
    
    /**
     * Maps v mod 16 to one uppercase hex digit; e.g. 14 gives "E" and 9 gives "9".
     */
    private static String hexDigit(int v)
    {
        String digit = "";
        
        v = v % 16;
        switch (v)
        {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
            digit += v;
            break;
        case 10:
            digit += 'A';
            break;
        case 11:
            digit += 'B';
            break;
        case 12:
            digit += 'C';
            break;
        case 13:
            digit += 'D';
            break;
        case 14:
            digit += 'E';
            break;
        case 15:
            digit += 'F';
            break;
        default:
            break;
        }
        
        return digit;
    }
    
    /**
     * Draws a 5-pixel-wide, 4-pixel-tall arrow with its tip at (x_c, y_c), widening downward when
     * goesUp and upward otherwise.
     */
    private static void drawArrow(int x_c, int y_c, Graphics g, boolean goesUp)
    {
        if (goesUp)
        {
            g.fillRect(x_c, y_c, 1, 1);
            g.fillRect(x_c - 1, y_c + 1, 3, 1);
            g.fillRect(x_c - 1, y_c + 2, 3, 1);
            g.fillRect(x_c - 2, y_c + 3, 5, 1);
        }
        else
        {
            g.fillRect(x_c, y_c, 1, 1);
            g.fillRect(x_c - 1, y_c - 1, 3, 1);
            g.fillRect(x_c - 1, y_c - 2, 3, 1);
            g.fillRect(x_c - 2, y_c - 3, 5, 1);
        }
    }    

    /**
     * The box starts one pixel left of the label's left edge but is always buttonWidth wide; the
     * outline sits one pixel above the fill.
     */
    private void drawButton(int xCenter, int ty, String buttonText, Graphics graphics)     
    {
        graphics.setColor(0x122c71);
        graphics.fillRect(xCenter - font.stringWidth(buttonText) / 2 - 1, ty - 1, buttonWidth, buttonHeight);
        graphics.setColor(0xffffff);
        graphics.drawRect(xCenter - font.stringWidth(buttonText) / 2 - 1, ty - 2, buttonWidth, buttonHeight);
        graphics.drawString(buttonText, xCenter, ty, Graphics.TOP | Graphics.HCENTER);
    }
    
    /**
     * Scans the reply once, counting ':' and '|' to pick out fields, then splits the board text on
     * '|' into displayLines and adds one extra row chosen by screenState. An empty reply returns
     * at once and leaves displayLines and entryCount as they were.
     */
    private void parseResponse(String reply)
    {
        String rank = "";
        String boardText = "";
        
        if (reply.length() == 0)
            return;
        
        char sp = '|';
        char kp = ':';
        char pp = 'P';
        char rp = 'R';
        char pt = 'T';  
        char nl = '\n';
        char nr = '\r';

        // The counts of ':' and '|' seen so far decide where each later character goes; colons
        // stop counting at 3.
        int colons = 0;        // 已读到的冒号个数
        int bars = 0;          // 已读到的竖线个数
        boolean pSeen = false; // 是否遇到了“P?:”
        int i = 0;
        int j = 0;
        
        String bestScore = "";
        String networkRank = "";
        char[] chars = reply.toCharArray();
        for (i = 0; i < chars.length; i++)
        {
            // 'P', any character, then ':' sets pSeen and skips those three; from then on nothing
            // more goes into the board text.
            if (chars[i] == pp && i + 2 < chars.length && chars[i + 2] == kp) 
            {
                pSeen = true;
                i += 2 + 1;  // 跳过“P?:”
            }
            // 'R', any character, then ':' is skipped the same way without setting a flag.
            if (chars[i] == rp && i + 2 < chars.length && chars[i + 2] == kp) 
                i += 2 + 1;              
            
            // The character right after the third ':' is skipped.
            if (chars[i] == kp && colons < 3)
            {
                colons += 1;
                if (colons == 3) 
                    i++;
            }
                
            // Characters other than the separators and line breaks go to bestScore after one ':'
            // and one '|', to networkRank after two ':' and one '|', and to rank after two ':' and
            // two '|'.
            if (chars[i] == sp)
                bars += 1;
            
            // 跳过分割符号 和 换行符号
            if (chars[i] != sp && chars[i] != kp && chars[i] != pp
              && chars[i] != pt && chars[i] != nl && chars[i] != nr)
            {
                // 取本地最高分
                if (colons == 1 && bars == 1) 
                    bestScore += chars[i];                
                
                // 取网络排名
                if (colons == 2 && bars == 1) 
                    networkRank += chars[i];
                
                // 取名次
                if (colons == 2 && bars == 2) 
                    rank += chars[i];
            }
            
            // 取排行榜列表
            if (!pSeen && colons == 3 && chars[i] != nl && chars[i] != nr)
                boardText += chars[i];
        }
      
        
        // 把解析的数据加入到displayLines;
        displayLines = new String[maxEntries * 4];
        // displayLines has maxEntries * 4 = 20 slots for the board triples plus the extra row.
        if (boardText.length() != 0)
        {
            String rest = boardText; 
            bars = 0;
            j = rest.indexOf('|');
            
            // Stores each piece before a '|'; the text after the last '|' is not stored. E.g.
            // "1|A|100|2|B|90|" stores six pieces in slots 0 to 5 and stops with bars at 5.
            while (j < rest.length())
            {
                String tem = rest.substring(0, j);
                displayLines[bars] = tem;
                
                rest = rest.substring(j + 1);              
                
                j = rest.indexOf('|');
                if (j == -1)
                    break;
                bars++;
            }
            
            // n triples end with bars at 3n - 1, so bars / 3 = n - 1, the index of the last board
            // row; e.g. 5 / 3 = 1.
            entryCount = bars / 3;
                
            // The extra row goes at index entryCount + 1: the player's rank after an upload, or
            // best score and best network rank after a query; paint then shows entryCount + 1
            // rows.
            if (screenState == 2)
            {
                entryCount += 1;
                displayLines[entryCount * 3] = "";
                displayLines[entryCount * 3 + 1] = "您的排名：";
                displayLines[entryCount * 3 + 2] = "第 " + rank;
            }                
            else if (screenState == 3)
            {
                entryCount += 1;
                displayLines[entryCount * 3] = "";
                
                // 显示本地最高分
                displayLines[entryCount * 3 + 1] = "您的最高分:" + bestScore;
                
                // 显示用对应的网络最高排名
                displayLines[entryCount * 3 + 2] = "最高网络排名:" + networkRank;
            }
        }
        else
        {
            // With no board text, row 0 holds a "no players have uploaded" notice.
            entryCount = 0;
            displayLines[0] = " ";
            displayLines[1] = "目前没有玩家";
            displayLines[2] = "上传过成绩.";            
        }
    }

    
    // 从指定的URL的网页，返回其内容
    private String httpGet(String path) throws IOException
    {
        // Local variables shadow the connection fields, so a GET leaves the POST connection fields
        // as they are.
        HttpConnection httpConnection = null;
        InputStream inputStream = null;
        OutputStream outputStream = null;

        try
        {          
            // Open the connection and extract the data
            if (useLocalProxy)
            {
                // No request method is set, so the connection uses HttpConnection's default GET.
                httpConnection = (HttpConnection)
                                Connector.open("http://10.0.0.172:80" + path);
                httpConnection.setRequestProperty("X-Online-Host", "www.scoreserver.example:80");
            }
            else
            {
                httpConnection = (HttpConnection)
                                Connector.open("www.scoreserver.example:80" + path);
            }
            
            outputStream = httpConnection.openOutputStream();
            inputStream = httpConnection.openInputStream();
            int responseCode = httpConnection.getResponseCode();
            final String  responseType = httpConnection.getType();
            
            
            // Reads the body byte by byte until end of stream into a 1000-byte buffer, then copies
            // the filled part, as postRequest does.
            byte array[] = new byte[1000];
            int length = 0;
            int ch = 0;
            while ((ch = inputStream.read()) != -1)
            {
                array[length] = (byte)ch;
                length++;
            }
            
            byte[] array2 = new byte[length];
            for (int i = 0; i < array2.length; i++)
                array2[i] = array[i];
            
            // Decoded with the platform default charset, whereas postRequest decodes as UTF-8.
            String result = new String(array2);
            String s = result.substring(0, length);
            
            return s;
        }        
        finally
        { 
            if (outputStream != null)
                outputStream.close();
            if (inputStream != null)
                inputStream.close();
            if (httpConnection != null)
                httpConnection.close();
        }
    }
    
    /**
     * Splits at the first '|' and trims both sides; e.g. " X | Y " gives serviceCode "X" and
     * smsNumber "Y". run calls it only after checking that a '|' is present.
     */
    private void parseSmsInfo(String smsInfo)
    {
        String serviceCodeTmp = null, smsNumberTmp = null;
        int barIndex = smsInfo.indexOf('|');
        serviceCodeTmp = smsInfo.substring(0, barIndex);
        smsNumberTmp = smsInfo.substring(barIndex + 1);

        serviceCode = serviceCodeTmp.trim();
        smsNumber = smsNumberTmp.trim();
        
    }
    
    private static void loadNetworkShownFlag()
    {
        try 
        {
            RecordStore flagStore = RecordStore.openRecordStore("lxx", true);
            byte flagBuffer[] = null;
            // First use creates record 1 as {1, 1}, meaning no network board has been shown.
            if (flagStore.getNumRecords() <= 0)
            {
                flagBuffer = new byte[2];
                flagBuffer[0] = 1; // 首次
                flagBuffer[1] = 1;
                flagStore.addRecord(flagBuffer, 0, flagBuffer.length);
            }
            else
            {
                flagBuffer = flagStore.getRecord(1);
                // A first byte of 0 sets networkShown; this method only ever sets it to true,
                // never back to false.
                if (flagBuffer[0] == 0)
                    networkShown = true;
            }
            flagStore.closeRecordStore();
        }
        catch (Exception e) 
        {

        }
    }

    private static void saveNetworkShownFlag()
    {
        try 
        {
            RecordStore flagStore = RecordStore.openRecordStore("lxx", true);
            byte flagBuffer[] = new byte[2];
            // First byte 0 when networkShown, else 1; setRecord needs the record 1 that
            // loadNetworkShownFlag created.
            flagBuffer[0] = (networkShown) ? (byte)0 : (byte)1;
            flagBuffer[1] = 0;
            flagStore.setRecord(1, flagBuffer, 0, flagBuffer.length);
            flagStore.closeRecordStore();
        }
        catch (Exception e) 
        {

        }
    }
    
    /**
     * Clearing running ends the loop after the current tick; the display goes back to the screen
     * given to the constructor.
     */
    private void exitToPrevious()
    {
        running = false;
        screenState = 0;
        display.setCurrent(previousScreen);
    }
} // End class ScoreScreen
