/*
 * Gives read access to files behind a url and caches their loaded bytes, with write-back support
 * for ftp. The `open` method checks for optional protocol libraries, splits off archive paths and
 * builds the right storage object; `CacheStore` covers every kind except 2 and 6. Data is loaded
 * lazily by `loadData`, either through `URLConnection` or through a hand-written ftp client
 * (`readFtpFile`, `loginAndStartTransfer`, `transferData`). Loaded buffers are kept in the static
 * `openFiles` list, so a later instance for the same file can reuse them. `flush` sends a kind-5
 * buffer back with `writeFtpData`; any other kind refuses every change.
 */
package com.dorlafen.storage;

import com.dorlafen.global.CircularLinkedList;
import com.dorlafen.global.SQLState;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.security.Provider;
import java.security.Security;
import java.sql.SQLException;
import java.util.StringTokenizer;

public class CacheStore  extends PathFile {

	/**
	 * Protocol index as given to `open`; 5 means ftp and selects the option parsing, write-back
	 * and writable store. `open` builds other classes for 2 and 6, so those kinds never reach
	 * here.
	 */
	private final int kind;
	/** whether the url was opened as a file of a given extension (a table, memo or index file) */
	private final boolean typed;
	/** whether getKind failed to load the data, so that it doesn't ask the server again */
	private boolean missing;
	/** the loaded data of this file */
	private Object data;
	/** recently opened files and their loaded data */
	static CircularLinkedList openFiles = new CircularLinkedList();
	/** whether the samba library still has to be checked */
	private static boolean sambaLoaded = true;
	/** whether the sftp library still has to be checked */
	private static boolean sftpLoaded = true;
	/** whether the ssl provider still has to be installed */
	private static boolean sslLoaded = true;
	/**
	 * Bits of `flags`. `APPEND_FLAG` makes `transferData` use active mode. `APPEND_FLAG` or
	 * `PRINT_FLAG` makes `loadData` use the ftp client instead of `URLConnection`.
	 * `DETECT_SIZE_FLAG` asks the server for the file size. The two ftp flags are added only per
	 * call, to pick RETR or STOR.
	 */
	private static final int APPEND_FLAG = 1;
	private static final int PRINT_FLAG = 2;
	private static final int DETECT_SIZE_FLAG = 8;
	private static final int FTP_RETRIEVE_FLAG = 16;
	private static final int FTP_STORE_FLAG = 32;
	
	private int flags; // ftp mode and size detection options

	/**
	 * Wraps the loaded buffer of `main` in a store for one opener; `loadData` may hit the network
	 * on first use and throws `SQLException` if loading fails.
	 */
	protected static RandomAccessStore openFromCache(String path, CacheStore main,
			int lockMode, ConnectionSettings cs) throws SQLException
	{
	    // Only ftp (kind 5) takes written data back to its server; the store of any other url
	    // refuses writes, which would otherwise change the cached copy alone.
	    if (main.kind != 5) {
	        DelegatingStore store = new DelegatingStore(path, null, main.loadData(), lockMode, cs.lockTimeout);
	        store.readOnly = true;
	        return store;
	    }
	    // Only kind 5 gets past the check above, so `main` is always passed on here as the owning
	    // file.
	    switch (main.kind) {
        default:
            // kind 5 is ftp
            return new DelegatingStore(path, main.kind==5?main:null,
                    main.loadData(),lockMode, cs.lockTimeout);
        }
	}

	/**
	 * Builds a file for the url `path`: it strips and parses ftp options, appends the extension,
	 * and then calls `init` with the last path segment as the name.
	 */
	private CacheStore(final int kind1, String path, String ext1, ConnectionSettings cs) {
		kind = kind1;
		typed = ext1 != null && ext1.length() != 0;
		switch (kind) {
		case 5:{
			// determine the ftp options here
			String option;
			int pos = path.indexOf(";");
			if (pos >=0){
				option = path.substring(pos +1).toLowerCase();
				path = path.substring(0,pos);
				// The length test needs at least 11 characters from `"mode="` on. `detectsize` is
				// only looked at when this mode test passes.
				if ((pos=option.indexOf("mode="))>=0 && (option.length()-pos)>=11){
					if (option.charAt(pos+5)=='a')
						flags |=APPEND_FLAG;
					else if (option.charAt(pos+5)=='p')
						flags |=PRINT_FLAG;
					if ((pos=option.indexOf("detectsize="))>=0 && (option.length()-pos)>=12){
						if (option.charAt(pos+11)=='t')
							flags|= DETECT_SIZE_FLAG;
					}
				} 
			}
			break;
		}
		default:
			break;
		}	
		if (path!=null && ext1!=null && ext1.length()!=0){
			if (!((path.toLowerCase()).endsWith("."+ext1) && path.length()> ext1.length()+1) && path.indexOf('?')<=0)
				path+="."+ext1;
		} 
		this.path = path;
		String name = path;
		if (name!=null) {
			int pos1 = name.lastIndexOf('/');
			if (pos1>=0)
				name = name.substring(pos1+1);		
		}
		init(this, name, ext1, cs);
	}

	/**
	 * Streams the whole cached buffer, loading it first if needed.
	 */
	protected InputStream openInputStream() throws SQLException 
	{
        switch (kind) {
        default:
            LargeObjectBuffer loc = loadData();
            return new LobInputStream(loc);
        }
	}

	/**
	 * Reports 0 both for a missing buffer and when loading throws, so callers cannot tell an empty
	 * file from an unreachable one.
	 */
	public long getLength() 
	{
		try {
			switch (kind) {
	        default:
				return loadData() ==null ? 0 : loadData().length();
			}			
		} catch (SQLException e) {
			return 0;
		}
		
	}
	public long getStartOffset(){
      switch (kind) {
      default:
          return 0;
      }   
	}	

	/** A url opened as a file is one when its data loads; any other, such as a database root, stays unknown. */
	protected int getKind() {
		// A failed load sets `missing`, so later calls return `KIND_UNKNOWN` at once instead of
		// contacting the server again.
		if (typed && !missing)
			try {
				loadData();
				return KIND_FILE;
			} catch (SQLException e) {
				missing = true;
			}
		return KIND_UNKNOWN;
	}

	public boolean  isRandomAccess(){
      switch (kind) {
      default:
          return false;
      }
	}	
	/**
	 * Fixed at 3 for every kind.
	 */
	protected int  getRetryCount(){
      switch (kind) {
      default:
          return 3;
      }
	}		
	/**
	 * Url files give no directory listing, so callers get null.
	 */
	public String[] list() throws SQLException{
      switch (kind) {
      default:
          return null;
      }
	}	

	

	public StorageFile resolveUri(String path, String ext) throws SQLException  {
		return resolveUri(kind, this, path, ext ); 
	}
	protected static StorageFile resolveUri(int kind, PathFile pf,
                                             String path, String ext) throws SQLException 
    {
		int type = protocolIndex(path);
		switch (type) {
		case 1:
			// A memory path keeps what follows `"_memory_"` and one separator character; a bare
			// prefix gives a null name.
			return MemoryStorageFile.open(true, path.length()>"_memory_".length()+1 ? path.substring("_memory_".length()+1):null, ext, pf.getContext());
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
			return open(type, path, ext, pf.getContext());
		default:
		    if (pf.isArchived())
		        return StorageResolver.resolve(pf,path,ext);
			else  if (pf.path!=null) 
				path = pf.path+'/'+ path;
			return open(kind, path, ext,pf.getContext());
		}
	}

	
	/**
	 * Get parent of <code>this</code>
	 */
	public StorageFile getParent() throws SQLException  {
		return resolveParent(kind,this);
	}
	
	/**
	 * Get parent of <code>this</code>
	 */
	protected static StorageFile resolveParent(int kind, PathFile pf) throws SQLException  {
		String  path = (pf).path; 
		if (path !=null) {
			int pos1 = path.lastIndexOf('/');
			if (pos1>0) 
				path= path.substring(0,pos1);	
			else 
				path=null;
		}
		return open(kind, path, null, pf.getContext());
	}
	/**
	 * open the sibling of <code>this</code>
	 */
	public StorageFile resolveChild(String  path, String ext) throws SQLException  {
		return resolveChild(kind,this,path, ext);
	}
	protected static StorageFile resolveChild(int kind, PathFile pf, String  path, String ext) throws SQLException  {
		if (pf.path !=null) {
			int pos1 = pf.path.lastIndexOf('/');
			if (pos1>0) 
				path= pf.path.substring(0,pos1) +'/' +path;
		}
		return open(kind, path, ext, pf.getContext());
	}	

	/**
	 * url files are read-only, so writing always fails.
	 * @throws SQLException
	 * 			always.
	 */
	public StorageFile createTempSibling(String suffix, String splitter)
			throws SQLException {
		switch (kind) {
        default:
            throw SQLState.SQLException("url file is readonly now",40960);
        }
	}
	
	/**
	 * Deleting is refused like every other change; it always throws.
	 */
	protected boolean doDelete() throws SQLException
	{
		switch (kind) {
        default:
            throw SQLState.SQLException("url file is readonly now",40960);
        }
	}
	/**
	 * url files are read-only, so creating a file always fails.
	 */
	
	public boolean mkdirs() throws  SQLException {
		switch (kind) {
        default:
			throw SQLState.SQLException("url file is readonly now",40960);
		}
	}
	public  boolean rename(StorageFile from) throws SQLException {
		//this is readonly file, copy is not permitted
		switch (kind) {
        default:
            throw SQLState.SQLException("url file is readonly now",40960);
        }
	}

	/**
	 * Opens a read stream through `URLConnection` with user interaction off, so no prompt can
	 * block the load. IO errors, including `FileNotFoundException`, pass to the caller.
	 */
	private InputStream openUrlStream(String path) throws IOException, SQLException {
		URL url = new URL(path);
		URLConnection urlEx = url.openConnection();
		urlEx.setAllowUserInteraction(false);
		// Make sure we do can do input on the connection.
		if (!urlEx.getDoInput()) {urlEx.setDoInput(true);}
		// Make the connection.
		
		urlEx.connect();
		
		InputStream urlIn = urlEx.getInputStream();
		return urlIn;
	}	
	/**
	 * Loads the file on first use and remembers it in `data`. A match in `openFiles` hands over
	 * the earlier instance's buffer and moves this file to the front. Otherwise the bytes are read
	 * from the url or the ftp client, and IO failures become `SQLException`.
	 */
	private LargeObjectBuffer loadData() throws SQLException {
		if (data == null) {
			int rc = openFiles.indexOf(this);
			if (rc >=0) {
				CacheStore cached = (CacheStore) openFiles.removeAt(rc);
				data = cached.data;
				openFiles.addFirst(this);
			}
			else 
				try{
				    if ((flags & (APPEND_FLAG+PRINT_FLAG))==0){
			            InputStream url;
			            try {
			                url = openUrlStream(path);
			            } catch (FileNotFoundException fnfe) {
			                // On not-found, retries once with the extension part changed. If the
			                // path tail equals `getExtension()`, the tail is lower-cased, e.g.
			                // `"x.DBF"` becomes `"x.dbf"` when the extension is `"DBF"`. Otherwise
			                // `getExtension()` is put in its place. If the retry fails too, the
			                // first exception is rethrown.
			                if (getExtension() == null)
			                    throw fnfe;
			                //try half-lower case extension
			                String path0 = path.substring(0, path.length() - getExtension().length());
			                String extension = path.substring(path.length()-getExtension().length());
			                extension = extension.equals(getExtension())?extension.toLowerCase():getExtension();
		                    try{
		                        url = openUrlStream(path0+extension);
                            }catch (FileNotFoundException fnfe2){
                                throw fnfe;
                            }
			            }

						LargeObjectBuffer tmp = new LargeObjectBuffer(getContext(),8388608);
						byte[] buff = new byte[4096];
						long lastpos = 0;
						int read;
						// Copies the stream in 4096-byte blocks at growing offsets until `read`
						// returns 0 or -1.
						while ((read = url.read(buff, 0, 4096)) > 0) {
							tmp.write(lastpos,buff, 0, read);
							lastpos += read;
						}
						data = tmp;

					}else{
					data = readFtpFile(path,getContext(),flags);
				    }
					/** maximum number of opened lobs */
					int maxOpenedCacher = 50;
					// Past 50 entries, the entry at index 50 is dropped before this file goes to
					// the front, so the oldest buffers fall out first.
					if (openFiles.size()>maxOpenedCacher){
						openFiles.deleteAt(maxOpenedCacher);
					}
					openFiles.addFirst(this);
				}catch (IOException e){
					throw SQLState.SQLException(null, e, 393216);
				}
		}
		return (LargeObjectBuffer)data;
	}	
	/**
	 * create storage
	 * @param kind1
	 * @param path
	 * @param ext
	 * @param cs
	 * @return
	 */
	public static StorageFile open(int kind1, String path, String ext, ConnectionSettings cs) throws SQLException {		
		// Each library check runs until it succeeds once per JVM. A failure leaves the flag set,
		// so the next `open` checks again.
		if (sambaLoaded && kind1== 6){
			try {
				Class.forName("jcifs.smb.SmbFile");
				sambaLoaded = false;
			}
			catch (Exception ce){
				SQLException se = SQLState.SQLException("For SAMBA support, you should download http://www.vendor.example/test/jcifs.jar package.",393216);
				throw se;
			
			}
		}
		if (sftpLoaded && kind1== 2){
			try {
				Class.forName("com.jcraft.jsch.JSch");
				sftpLoaded = false;
			}
			catch (Exception ce){
		       if (SQLState.currentVMVersion<13)
		          throw SQLState.SQLException("For SFTP support, you should download http://www.vendor.example/test/jschme.jar package.",
				  393216);
		       else
                  throw SQLState.SQLException("For SFTP support, you should download http://www.vendor.example/test/jsch.jar package.",
                  393216);
            
			}
		}
		// On VMs older than version 14 that `isSunJVM` accepts, kind 4 needs the legacy SSL url
		// handler and provider installed once before any connection.
		if (sslLoaded && kind1== 4 && SQLState.currentVMVersion<14 && SQLState.isSunJVM()){
			System.setProperty("java.protocol.handler.pkgs",
				"com.sun.net.ssl.internal.www.protocol");
			try{			
				Security.addProvider((Provider)Class.forName("com.sun.net.ssl.internal.ssl.Provider").newInstance());
			}catch(Exception e){
				throw SQLState.SQLException("For SSL support, you should download http://www.vendor.example/test/jsse.jar package.",393216);
			}
			sslLoaded = false;
		}
		//split off the part after the archive separator
		int pos = indexOfArchiveSeparator(path);
		if (pos>0){
			String pathMain = path.substring(0,pos);
			StorageFile tmp;
			switch (kind1) {
			case 2:
				tmp = new SftpFile(pathMain, null, cs);
				break;			    
			case 6:
				tmp = new SmbFile(pathMain, null, cs);
				break;
			default:
				tmp =new CacheStore(kind1,pathMain,null, cs);
			}
			if (path.length()>pos+1)
				 return tmp.resolveUri(path.substring(pos+1),ext);
			else
				return tmp;
		}
		else {
			StorageFile file;
			switch (kind1) {
			case 2:
				file = new SftpFile(path, ext, cs); break;
			case 6:
				file = new SmbFile(path, ext, cs);break;
			default:
				file = new CacheStore(kind1,path, ext, cs);
			}
			return file;			    
		}
	}
	
	/**
	 * get ftp resonse.
	 * @param conn
	 * @return the response number 
	 * @throws IOException
	 */
	private static int readReplyCode(BufferedReader conn) throws IOException{
		  return Integer.parseInt(readReplyLine(conn).substring(0,3));
    }
	/**
	 * get ftp resonse.
	 * @param conn
	 * @return the final response line 
	 * @throws IOException
	 */
	private static String readReplyLine(BufferedReader conn) throws IOException{
		  String msg;
		  for (;;){
			 msg = conn.readLine();
			 if (Character.isDigit(msg.charAt(0))&&Character.isDigit(msg.charAt(1))&&Character.isDigit(msg.charAt(2))&&msg.charAt(3)==' ')
				 break;
		  }
		  return msg;
    }    
	
	/**
	 * Writes one command line, then blocks until the final reply arrives.
	 */
	private static int sendCommand(BufferedReader conn,PrintStream out , String args) throws IOException{
		out.println(args);
		return readReplyCode(conn);
	}
	/**
	 * return true if this can change to dir exist on server 
	 * @param conn
	 * @param out
	 * @param dir
	 * @return
	 * @throws IOException
	 */
	private static boolean changeDirectory(BufferedReader conn,PrintStream out , String dir) throws IOException{
		if (dir == null || dir.length()==0)
			return true;
		int code = sendCommand(conn,out,"CWD "+dir);
		return code >=200 && code <400;
	}
	/**
	 * announce a active data port
	 * @return true if succeed
	 */
	private static boolean sendActivePort(Socket conn,BufferedReader inconn,
                                             PrintStream out , ServerSocket ss) throws IOException{
		// The listening socket's address is used, unless it is the wildcard address; then the
		// local end of the control connection is announced instead.
		InetAddress address = ss.getInetAddress();
		
		//if running in applet, ss.getInetAddress().getHostAddress() is 0.0.0.0
		if ("0.0.0.0".equals(address.getHostAddress()))
			address = conn.getLocalAddress();
		String netProtocol = 	"1"+"|"+address.getHostAddress(); 	
		//send ports
		int code = sendCommand(inconn,out,"EPRT |"+netProtocol +"|"+ss.getLocalPort()+"|");
		if (code >= 200 && code <300 )
			return true;
		//maybe not support eprt command , use old method port
		String send = "PORT ";
		byte[] laddr = address.getAddress();
		for (int i =0;i< laddr.length;i++)
			send+=(laddr[i]&0xff)+",";
		int lport = ss.getLocalPort();
		send = send+((lport>>>8)&0xff)+","+(lport&0xff);
		code = sendCommand(inconn,out,send);
		return code >=200 && code < 300;
	}
	/**
	 * open a passive data connection
	 * @return the data socket
	 */
	private static Socket openPassiveSocket(Socket conn, String sourceHost,
			BufferedReader inconn, PrintStream out, int timeout) throws IOException {
		// If `"EPSV ALL"` is accepted, EPSV is used. Otherwise the classic PASV reply is parsed.
		int code = sendCommand(inconn,out,"EPSV ALL");
		Socket dataSocket;
		if (code >= 200 && code <300 ){
			out.println("EPSV");
			String result = readReplyLine(inconn);
			int code1 = Integer.parseInt(result.substring(0,3));
			if (code1 <200 || code1 >=300 )
				throw new IOException("EPSV Failed: "+result);
		//on success:
	    //   229-Extended Passive mode OK (|||29483|)
		//   229 Extended Passive mode OK (|||29466|)
		// nnn (|||pppp|)
			int idx;
			// Takes the text between the last two `'|'` as the port: `"229 Extended Passive mode
			// OK (|||29466|)"` yields 29466.
			String part = result.substring(3);
			idx = part.lastIndexOf('|');
			if (idx >0){
				part = part.substring(0,idx);
				idx = part.lastIndexOf('|');
				if (idx >0) part = part.substring(idx+1);
			}
			if (idx <=0)
				throw new IOException("EPSV Failed: "+result);
			
			int port = Integer.parseInt(part.trim());
			
			// The data socket goes to the control connection's peer address, or to `sourceHost` if
			// that address is unknown.
			InetAddress address = conn.getInetAddress();
			if (address!=null)
				dataSocket = new Socket(address,port);
			else
				dataSocket = new Socket(sourceHost,port);
		}else {

			//IPv4: on success: 227 Entering Passive Mode (a,b,c,d,p1,p2).
		String result;

			out.println("PASV");
		
				result   = readReplyLine(inconn); 
				int code1 = Integer.parseInt(result.substring(0,3));
				if (code1 <200 || code1 >=300 )
					throw new IOException("PASV Failed: "+result);
				
				int idx;
				// Keeps the text between `'('` and the last `')'`: `"227 Entering Passive Mode
				// (10,0,0,7,19,137)."` becomes `"10,0,0,7,19,137"`.
				String part = result.substring(3);
				idx = part.lastIndexOf(')');
				if (idx >0){
					part = part.substring(0,idx);
					idx = part.lastIndexOf('(');
					if (idx >0) part = part.substring(idx+1);
				}
				if (idx <=0)
					throw new IOException("PASV Failed: "+result);
				int port = 0;
				String host = "";
			
				int last = 0;
				String tmp;
				int len = 0;
				// Splits on commas, skipping empty fields. The first four fields build the host
				// string and the last two form the port. In the example, the port is 19*256+137 =
				// 5001, and anything other than six fields or a positive port fails.
				do {
					idx = part.indexOf(',',last);
					tmp  = null;
					if (idx > last)
						tmp = part.substring(last,idx);
					else if (idx <0 && last < part.length() ) 
						tmp = part.substring(last);			
					if (tmp !=null) {
						if (len==0)
							host = tmp;
						else if (len<4)
							host = host + "." + tmp;
						else
							port = port *256+Integer.parseInt(tmp);
						len++;
					}
					last = idx+1;			
				} while (idx>=0);	
						
				if (len!=6 || port<=0)
					throw new IOException("PASV Failed: "+result);
			
				// the data connection goes to the host of the control connection
				InetAddress address = conn.getInetAddress();
				if (address!=null)
					dataSocket = new Socket(address,port);
				else
					dataSocket = new Socket(sourceHost,port);
			
		}
		// A negative timeout means 120000 ms; zero lets reads wait without limit, as
		// `Socket.setSoTimeout` treats it.
		if (timeout<0) timeout= 120000;
		dataSocket.setSoTimeout(timeout);	
		return dataSocket;
	}
	/**
	 * trasfer data a specified direction, take account of detecting size of file.
	 * @param lenLast set up file size, -1 not support size detection.
	 * @param flags transfer type
	 * @param path path of ftp file, not include full protocol 
	 * @param conn
	 * @param sourceHost
	 * @param inconn
	 * @param out
	 * @param timeout socket timeout, negative for the default.
	 * @throws IOException
	 */
	private static Socket transferData(long[] lenLast, int flags, String path, Socket conn,
												   String sourceHost,BufferedReader inconn, PrintStream out , int timeout) 
							   throws IOException {	
		Socket dataSocket = null;
		ServerSocket ss = null;
		if ((flags & APPEND_FLAG )!=0){ //active mode
			// Binds any free port with a backlog of one, since only one data connection is
			// expected.
			ss = new ServerSocket(0,1);
			if (!sendActivePort(conn,inconn,out,ss))
				throw new IOException("Failed to open a data socket for ftp active mode");
		}	else{//passive mode
			dataSocket = openPassiveSocket(conn,sourceHost,inconn,out,timeout);		
		}
		if ((flags & ( FTP_RETRIEVE_FLAG | FTP_STORE_FLAG)) !=0){
			// transfer data
			if ((flags & FTP_RETRIEVE_FLAG)!=0 && (flags & DETECT_SIZE_FLAG)!=0){
				// A 2xx SIZE reply such as `"213 1024"` stores 1024 in `lenLast[0]`; any other
				// reply leaves it at -1.
				out.println("SIZE "+path);
				String result = readReplyLine(inconn);
				int code = Integer.parseInt(result.substring(0,3));
				if (code >=200 && code <300 ){
					if (result.length()>4)
						lenLast[0] = Long.parseLong(result.substring(4));
				} 
			}
			int code = sendCommand(inconn,out,((flags & FTP_RETRIEVE_FLAG)!=0?"RETR":"STOR")+" "+path);
			// A 1xx reply means the transfer is starting. Any other reply triggers a second try
			// that walks into the directory and uses the bare file name.
			if (code >=100 && code <200 ){
				//ok
			} else{
				{// change dir and retry with the bare file name
					// For example, `"/pub/data/t.dbf"` becomes `"pub/data/t.dbf"` (url-decoded),
					// which splits into directory `"pub/data"` and file `"t.dbf"`. Then CWD pub
					// and CWD data are sent before RETR t.dbf; a path ending in `'/'` is rejected.
					String realpath = path;
					if (realpath !=null&& realpath.length()>1 && realpath.charAt(0)=='/') //normalize path.					
						realpath = realpath.substring(1);
					if (realpath == null || realpath.length()==0)
						realpath = "./";
					else
						realpath = ParsedUrl.decode(realpath);
					int idx;
					String pathTo, file;
					if (!realpath.endsWith("/")) {
						idx = realpath.lastIndexOf('/');
						if (idx>0){
							file = realpath.substring(idx+1, realpath.length());
							pathTo = realpath.substring(0, idx);
						}else{
							file = realpath;
							pathTo = null;
						}
						
					}else{//it is dir						
						pathTo = realpath.substring(0, realpath.length()-1);
						file = null;
					}	
					if (pathTo !=null && pathTo.length()==0)
						pathTo = null;

					if (file == null)
						throw new IOException("ftp url should contain file information");

					if (pathTo !=null) {
						if (pathTo.indexOf('/')==-1){
							if (!changeDirectory(inconn,out,pathTo))
								throw new IOException("Failed to change path to "+pathTo);
						} else {
							StringTokenizer st = new StringTokenizer(pathTo,"/");
							while  (st.hasMoreTokens())
								if (!changeDirectory(inconn,out,st.nextToken()))
									throw new IOException("Failed to change path to "+pathTo);
						}
					}
					if ((flags & FTP_RETRIEVE_FLAG)!=0 && (flags & DETECT_SIZE_FLAG)!=0){
						out.println("SIZE "+path);
						String result = readReplyLine(inconn);
						int code1 = Integer.parseInt(result.substring(0,3));
						if (code1 >=200 && code1 <300 ){
							if (result.length()>4)
								lenLast[0] = Long.parseLong(result.substring(4));
						}
					}
			
				    code = sendCommand(inconn,out,((flags & FTP_RETRIEVE_FLAG)!=0?"RETR":"STOR")+" "+file);
					if (code >=100 && code <200 ){
						//has change the directory
					} else {
						if ((flags & FTP_RETRIEVE_FLAG)!=0)
						    throw new IOException("Failed to fetch "+path);
						else
							throw new IOException("Failed to store "+path);	
					}
				}
			}
		}		
		if ((flags & APPEND_FLAG )!=0){ //active mode
			if (timeout<0) timeout= 120000;
			ss.setSoTimeout(timeout);
			
			dataSocket = ss.accept();
			
			dataSocket.setSoTimeout(timeout);
			
			ss.close();
			return dataSocket;
		}
		return dataSocket;
	}
	private static Socket loginAndStartTransfer(ParsedUrl fileInfo, Socket ftpSocket, 
						    BufferedReader inconn, ConnectionSettings cs, int flags,long[] lenLast) throws IOException {
 	   PrintStream out = null;
 	   out = new PrintStream(ftpSocket.getOutputStream());	   
		int code = readReplyCode(inconn);
		if (code >= 200 && code < 300) {
			code = sendCommand(inconn,out,"user " + fileInfo.user);
			if (code < 300 || code >= 400)
				throw new IOException("Failed to login ftp server " + fileInfo.host + ":" + fileInfo.port);
			if (fileInfo.password!=null && fileInfo.password.length()>0){				
				code = sendCommand(inconn, out, "pass " + fileInfo.password);
				if (code < 200 || code >= 300)
					throw new IOException("Failed to login ftp server " + fileInfo.host + ":" + fileInfo.port);
			}
			code = sendCommand(inconn,out,"type i");
			if (code < 200|| code >= 300)
				throw new IOException("Could not set binary  transfer type");
			
			return transferData(lenLast, flags, fileInfo.path, ftpSocket,
						 fileInfo.host, inconn, out,
						 cs.lockTimeout);
		} else
			throw new IOException("Failed to connect ftp server " + fileInfo.host + ":" + fileInfo.port);
	}
	
	/**
	 * download a whole file 
	 * @param url
	 * @param cs
	 * @param flags
	 * @return the downloaded LargeObjectBuffer
	 * @throws IOException
	 */
	private static LargeObjectBuffer readFtpFile(String url, ConnectionSettings cs, int flags) throws IOException, SQLException{
		Socket ftpSocket = null;
		try {
			ParsedUrl fileInfo  = new ParsedUrl(url);
			ftpSocket = new Socket(fileInfo.host,fileInfo.port);
			BufferedReader inconn = new BufferedReader(new InputStreamReader(ftpSocket.getInputStream()));
			long[] lenLast = new long[]{-1};
			
			Socket conn  = loginAndStartTransfer(fileInfo,ftpSocket, inconn,  cs, flags|FTP_RETRIEVE_FLAG, lenLast);
			InputStream urlIn = conn.getInputStream();
			LargeObjectBuffer dest = new LargeObjectBuffer(cs, 8388608);
			byte[] buff = new byte[4096];
			int read;
			long lastpos = 0;
			long lenfile = Long.MAX_VALUE;
			
			// With a known size, reading stops once that many bytes arrive, even if the server
			// keeps the data socket open.
			if ((flags & DETECT_SIZE_FLAG)!=0 && lenLast[0] >=0)
				lenfile = lenLast[0]; 
			
			while ((read = urlIn.read(buff,0,4096))> 0) {  				
				dest.write(lastpos,buff,0,read);
				lastpos +=read;
				if (lastpos>= lenfile){// we have got total file
					break;
				}
			}	
			urlIn.close();
			conn.close();
			// After a size-limited read, a short count fails and the closing reply is never read.
			// Without a size, the final reply must be 2xx.
			if ((flags & DETECT_SIZE_FLAG)!=0 && lenLast[0] >=0){
				//no need to receive reply after data, because it should have returned expect length
				if (lastpos<lenLast[0])
					throw new IOException("Failed to ftp total file");
			}   
			else {// read reply code 
				int code = readReplyCode(inconn);
				if (code < 200|| code >= 300)
					throw new IOException("Failed to ftp total file");				
			}
			return dest;
		}
		finally {
			if (ftpSocket!=null)
				 ftpSocket.close();
		}		
		
	}	
	/**
	 * upload the file to the ftp server.
	 */
	protected static void flush(CacheStore cached ) throws SQLException {
		switch (cached.kind) {
		case 5:
			try {
				writeFtpData(cached.path, cached.loadData(),cached.getContext(), cached.flags);
			} catch (IOException e) {
				throw SQLState.SQLException(null, e, 393216);
			}
			break;
		default:
			break;
		}
	}	
	/**
	 * Uploads the whole buffer with STOR, reading it in 4096-byte blocks until `read` returns 0 or
	 * less.
	 */
	private static void writeFtpData(String url, LargeObjectBuffer payload,ConnectionSettings cs ,int flags) throws IOException, SQLException{

		Socket ftpSocket = null;
		try {
			ParsedUrl fileInfo = new ParsedUrl(url);
			ftpSocket = new Socket(fileInfo.host, fileInfo.port);
			BufferedReader inconn = new BufferedReader(new InputStreamReader(ftpSocket.getInputStream()));			
			Socket conn = loginAndStartTransfer(fileInfo, ftpSocket, inconn, cs, flags | FTP_STORE_FLAG, new long[]{-1} );
			OutputStream nos = conn.getOutputStream();
			byte[] buff = new byte[4096];
			int read;
			long lastpos = 0;
			while ((read = payload.read(lastpos, buff, 0, 4096)) > 0) {
				nos.write(buff, 0, read);
				lastpos += read;
			}	
				
			// Closing the data socket marks the end of the upload for the server; only then is the
			// transfer reply sent and checked for 2xx.
			conn.close();			
			int code = readReplyCode(inconn);
			if (code < 200 || code >= 300)
				throw new IOException("Failed to ftp total file");		

		} finally {
			if (ftpSocket != null)
				ftpSocket.close();
		}
	}	
}
