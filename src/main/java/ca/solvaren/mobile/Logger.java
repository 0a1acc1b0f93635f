/*
 * Writes debug and error messages to logcat and to rotating .log files, queuing them in memory and
 * flushing on an append that comes more than a second after the last write. getInstance keeps one
 * Logger per application context. Its constructor picks a public external log directory or falls
 * back to a private one, then builds one FileLogger for each file. log and error add a timestamp
 * to each message and pass it to the matching FileLogger, which appends its queue to disk, rotates
 * the file when it would reach the configured size and prunes old rotated files. If a write fails,
 * that file logger is dropped and later messages go only to logcat.
 */
package ca.solvaren.mobile;

import android.content.Context;
import android.util.Log;

import ca.solvaren.mobile.local.Cache;
import ca.solvaren.mobile.local.FileHelper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public final class Logger {

	
	private static final String LOG_EXT = ".log";
	private static final String DEBUG_LOG_FILENAME = "debug" + LOG_EXT;
	private static final String ERROR_LOG_FILENAME = "error" + LOG_EXT;
	
	private static Logger instance = null;
	private Context context;
	
	private FileLogger debugLog;
	private FileLogger errorLog;
	private Config config;
	private DateFormat format;
	
	
	public static boolean hasInstance() {
		return instance != null;
	}
	
	
	public static Logger getInstance(Context context) {
		// The check compares against the application context, so different activities of one app
		// share an instance; a different application context replaces it.
		context = context.getApplicationContext();
		if ( instance == null || instance.context != context ) {
			instance = new Logger(context);
		}
		return instance;
	}
	
	
	private Logger(Context context) {
		this.context = context;
		config = Config.get_instance(context);
		
		File public_log_dir = get_public_log_dir();
		File private_log_dir = get_private_log_dir();
		
		File selected_dir = public_log_dir;
		
		// The constructor falls back when public logging is off in config or the public directory
		// can't be made, and then deletes the .log files already in the public directory. With no
		// private directory either, both file loggers stay null and only logcat is used.
		if ( ! config.LOG_TO_PUBLIC_FILE || public_log_dir == null ) {
			if ( private_log_dir != null ) {
				selected_dir = private_log_dir;
				
				if ( public_log_dir != null ) {
					for ( File log_file : public_log_dir.listFiles() ) {
						if ( log_file.getName().endsWith(LOG_EXT) ) {
							if ( ! log_file.delete() ) {
								Cache.report_error(context, "Failed to delete log file: " + log_file.getName());
							}
						}
					}
				}
			}
			else {
				selected_dir = null;
			}
		}
		
		if ( selected_dir != null ) {
			debugLog = new FileLogger( new File(selected_dir, DEBUG_LOG_FILENAME) );
			errorLog = new FileLogger( new File(selected_dir, ERROR_LOG_FILENAME) );
		}
		
		format = SimpleDateFormat.getDateTimeInstance();
	}
	
	
	public void log(String tag, String msg) {
		if ( config.LOG_TO_LOGCAT ) {
			Log.d(tag, msg);
		}
		if ( debugLog != null ) {
			msg = String.format("%s - %s: %s", get_timestamp(), tag, msg);
			boolean ok = debugLog.append(msg);
			if ( ! ok ) {
				// Dropping the logger ends file logging for this instance, since append keeps
				// returning false once a commit has failed.
				debugLog = null;
			}
		}
	}
	
	
	public void error(String tag, String msg) {
		error(tag, msg, null);
	}
	public void error(String tag, String msg, Throwable e) {
		if ( config.LOG_TO_LOGCAT ) {
			Log.e(tag, msg, e);
		}
		if ( errorLog != null ) {
			// Example: tag Sync with message Timeout and no throwable gives the timestamp, then "
			// - Sync", then a line break, then Timeout; a throwable adds a line break and its full
			// stack trace.
			msg = String.format("%s - %s\n%s%s", get_timestamp(), tag, msg, e != null ? "\n" + getStackTraceAsString(e) : "");
			boolean ok = errorLog.append(msg);
			if ( ! ok ) {
				errorLog = null;
			}
		}
	}
	
	
	private File get_public_log_dir() {
		if ( ! FileHelper.can_write_external_storage(context) ) {
			return null;
		}
		
		File public_log_dir = new File(FileHelper.get_external_dir(), "log");
		if ( ! public_log_dir.exists() ) {
			if ( ! public_log_dir.mkdirs() ) {
				Cache.report_error(context, "Unable to write to external storage.");
				return null;
			}
		}
		return public_log_dir;
	}
	

	private File get_private_log_dir() {
		File private_log_dir = new File(FileHelper.get_private_dir(context), "log");
		if ( ! private_log_dir.exists() ) {
			if ( ! private_log_dir.mkdirs() ) {
				Cache.report_error(context, "Unable to write to internal storage.");
				private_log_dir = null;
			}
		}
		return private_log_dir;
	}
	
	
	private String get_timestamp() {
		Calendar c = Calendar.getInstance();
		return format.format(c.getTime());
	}
	
	
	private String getStackTraceAsString(Throwable e) {
		if (e == null) {
			return "";
		}
	    StringWriter result = new StringWriter();
	    PrintWriter printWriter = new PrintWriter(result);
	    e.printStackTrace(printWriter);
	    return result.toString();
	}
	
	
	@Override
	protected void finalize() throws Throwable {
		if ( debugLog != null ) {
			debugLog.commit();
		}
		if ( errorLog != null ) {
			errorLog.commit();
		}
		super.finalize();
	}
	
	
	public List<File> getAllLogFiles() {
		List<File> logs = new LinkedList<File>();

		File public_log_dir = get_public_log_dir();
		File private_log_dir = get_private_log_dir();

		File selected_dir = public_log_dir;

		// This repeats the constructor's directory choice without deleting public files, so it
		// lists where the current loggers write as long as config and storage are unchanged.
		if ( ! config.LOG_TO_PUBLIC_FILE || public_log_dir == null ) {
			if ( private_log_dir != null ) {
				selected_dir = private_log_dir;
			}
			else {
				selected_dir = null;
			}
		}
		if ( selected_dir != null ) {
			for ( File log : selected_dir.listFiles() ) {
				if ( log.getName().endsWith(LOG_EXT) ) {
					logs.add(log);
				}
			}
		}
		return logs;
	}
	
	
	private class FileLogger {
		
		private File file;
		private String filenamePrefix;
		/**
		 * lastWrite starts at 0, so the first append commits at once.
		 */
		private long lastWrite;
		private long queueLength;
		private Queue<String> messageQueue;
		private boolean invalidated;
		
		
		FileLogger(File file) {
			this.file = file;
			// The extension is stripped: for debug.log the prefix is debug, which names rotated
			// files and finds backlog files.
			this.filenamePrefix = file.getName().substring(0, this.file.getName().length() - LOG_EXT.length());
			this.lastWrite = 0;
			this.queueLength = 0;
			this.messageQueue = new LinkedList<String>();
			this.invalidated = false;
		}
		
		
		/**
		 * Add the message and potentially write the log to file if criteria is met
		 */
		boolean append(String msg) {
			if ( this.invalidated ) {
				return false;
			}
			
			addToStack(msg);

			// Only an append more than 1000 ms after the previous write flushes. Messages queued
			// inside that window wait for the next such append or a direct commit.
			if ( System.currentTimeMillis() - lastWrite > 1000 ) {
				return commit();
			}
			return true;
		}
		
		
		synchronized boolean commit() {
			if ( messageQueue.isEmpty() ) {
				return true;
			}
			// queueLength counts characters, not bytes. The check runs before writing, so the file
			// rotates when its current size plus the pending text would reach MAX_LOG_FILE_SIZE.
			if ( file.length() + queueLength >= config.MAX_LOG_FILE_SIZE ) {
				startNewLogFile();
			}
			// The writer is closed by the try also when a write throws.
			try ( FileWriter fstream = new FileWriter(this.file, true) ) {
				for ( String msg : messageQueue ) {
					fstream.write( String.format("%s\n", msg ) );
				}
				
				emptyQueue();
				fstream.close();
				
				this.lastWrite = System.currentTimeMillis();
				return true;
			} 
			catch (IOException e) {
				e.printStackTrace();
				// Once invalidated, append returns false without queuing anything.
				this.invalidated = true;
				return false;
			}
		}
		
		
		private synchronized void addToStack(String msg) {
			this.messageQueue.add(msg);
			this.queueLength += msg.length();
		}
		
		
		private void emptyQueue() {
			this.messageQueue.clear();
			this.queueLength = 0;
		}
		
		
		private void startNewLogFile() {
			// Renames the current file to prefix_<millis>.log. If the rename fails, the file is
			// deleted so writing restarts in an empty file.
			if ( ! file.renameTo(new File(file.getParentFile(), filenamePrefix + "_" + System.currentTimeMillis() + LOG_EXT)) ) {
				Cache.report_error(context, "Failed to rename log file. Deleting...");
				file.delete();
			}
			List<File> logs = new LinkedList<File>();
			for ( File log : file.getParentFile().listFiles() ) {
				if ( log.getName().endsWith(LOG_EXT) && log.getName().startsWith(this.filenamePrefix) ) {
					logs.add(log);
				}
			}
			// Example: with MAX_BACKLOG_COUNT 5 and 7 matching files, num is 2 and the first two
			// names in sorted order are deleted. Timestamps of equal digit count make name order
			// match age order.
			int num = logs.size() - config.MAX_BACKLOG_COUNT;
			
			if ( num > 0 ) {
				Collections.sort(logs, new Comparator<File>() {
					@Override
					public int compare(File lhs, File rhs) {
						return lhs.getName().compareToIgnoreCase(rhs.getName());
					}
				});
				
				for ( File log : logs ) {
					log.delete();
					num--;
					if ( num == 0 ) {
						break;
					}
				}
			}
		}
	}
}
