/*
 * Exposes a fixed set of named host functions to MicroLang scripts and carries out each one
 * through the connectivity facade it was built with. The functions cover personal-storage flags
 * and timestamps, credit, message queueing and sending, sync, events, an int-record database and
 * files. lookupFunction answers whether a name belongs to the set. executeFunction picks a branch
 * by exact name in one if/else chain and returns that branch's result, or null where the branch
 * sets none. Most trailing arguments are read through the helper getters, which yield null for a
 * missing string and 0 for a missing integer instead of throwing.
 */
package com.aldemex.communications.lang;

import com.aldemex.communications.apps.ConnectivityFacade;
import com.aldemex.communications.database.DatabaseManager;
import com.aldemex.communications.database.TableDefinition;
import com.aldemex.communications.database.UpdateQuery;
import com.aldemex.communications.file.FileUtils;
import com.aldemex.communications.message.ProtocolMessageItem;

import java.util.ArrayList;
import java.util.HashSet;

public class FacadeMicroLangRuntimeExtension implements MicroLangRuntimeExtension {
	/**
	 * Default for an absent string argument; since it is null, concatenation turns it into the
	 * text "null", so is_completed with no arguments checks the key "id_complete_null".
	 */
	public static final String __DEFAULT_STRING=null;
	/**
	 * Returned by getIntegerParameter for an absent or null integer argument, so an omitted index
	 * argument selects element 0.
	 */
	public static final Integer __DEFAULT_INT = new Integer(0);
	public static final Boolean __DEFAULT_RESULT_TRUE = new Boolean(true);
	public static final Boolean __DEFAULT_RESULT_FALSE = new Boolean(false);
	
	/**
	 * Names accepted by lookupFunction; a name added here also needs a branch in executeFunction,
	 * otherwise the call is accepted but returns null.
	 */
	protected HashSet<String> _functionDictionary;
	protected ConnectivityFacade _facade;
	
	public FacadeMicroLangRuntimeExtension(ConnectivityFacade facade)
	{
		_functionDictionary= new HashSet<String>();
		_facade = facade;
		// COMPLETION FLAGS AND TIMESTAMPS
		_functionDictionary.add("is_completed");
		_functionDictionary.add("set_completed");
		_functionDictionary.add("update_timestamp");
		_functionDictionary.add("last_timestamp");
		_functionDictionary.add("get_timestamp");
		// CREDIT AND POPUPS
		_functionDictionary.add("wb_addCredit");
		_functionDictionary.add("wb_getCredit");
		_functionDictionary.add("wb_setCredit");
		_functionDictionary.add("wb_showPopup");
		// TRANSMISSION FACILITIES
		_functionDictionary.add("connection_send_message_async");
		_functionDictionary.add("connection_send_message_sync");
		_functionDictionary.add("connection_send_message");
		// SYNC POINTS
		_functionDictionary.add("sync_refresh_table");
		_functionDictionary.add("sync_data");
		_functionDictionary.add("sync_credit");
		// EVENT MANAGEMENT
		_functionDictionary.add("send_event");
		_functionDictionary.add("set_bundle");
		//DATABASE FACILITIES
		_functionDictionary.add("db_query");
		_functionDictionary.add("db_record_count");
		_functionDictionary.add("db_record_get");
		_functionDictionary.add("db_insert");
		_functionDictionary.add("db_insert_recordset");
		_functionDictionary.add("db_update");
		_functionDictionary.add("db_dump_database");
		_functionDictionary.add("db_dump_table");
		_functionDictionary.add("db_delete_table");
		_functionDictionary.add("db_dump_table_definition");
		_functionDictionary.add("db_dump_result");
		_functionDictionary.add("db_clone_table");
		_functionDictionary.add("db_drop_table");
		_functionDictionary.add("db_inner_join");
		// TABLE DATA MANAGEMENT
		_functionDictionary.add("db_field_get");
		_functionDictionary.add("db_field_set");
		// DDL
		_functionDictionary.add("db_create_table");
		// FILE SYSTEM
		_functionDictionary.add("file_get_contents");
		_functionDictionary.add("file_set_contents");
		_functionDictionary.add("file_append");
		_functionDictionary.add("file_delete");
		_functionDictionary.add("file_touch");
		_functionDictionary.add("file_exists");
		_functionDictionary.add("file_mkdir");
		_functionDictionary.add("file_dir_contents");		
	}


	@Override
	public boolean lookupFunction(String functionName) {
		// Exact, case-sensitive membership test against the names registered in the constructor.
		return _functionDictionary.contains(functionName);
	}

	@Override
	public Object executeFunction(String functionName, ArrayList<Object> parameters) {
		// Stays null for branches that assign no result, such as both message-sending branches and
		// db_field_set.
		Object o=null;
		if ("is_completed".equals(functionName)) {
			// The key is the first argument with the optional second appended, e.g. ("lesson","3")
			// gives "lesson3" and the flag "id_complete_lesson3"; any further arguments are
			// ignored.
			String key = getStringParameter(parameters, 0);
			if (parameters.size()>1) {
				key = key+getStringParameter(parameters,1);
			}
			// A flag counts as completed when the parameter is defined at all; its stored value is
			// not read.
			o = new Boolean(_facade.getContext().getPersonalStorage().isDefinedParameter("id_complete_"+key));
		} else if ("set_completed".equals(functionName)) {
			String key = getStringParameter(parameters, 0);
			if (parameters.size()>1) {
				key = key+getStringParameter(parameters,1);
			}
			_facade.getContext().getPersonalStorage().setBoolConfigurationParameter("id_complete_"+key, true);
			o = __DEFAULT_RESULT_TRUE;
		} else if ("update_timestamp".equals(functionName)) {
			String key = getStringParameter(parameters, 0);
			if (parameters.size()>1) {
				key = key+getStringParameter(parameters,1);
			}
			// Stores the facade timestamp divided by 1000 and cast to int under "last_ts_"+key,
			// the same key last_timestamp reads, e.g. 5500 is stored as 5.
			_facade.getContext().getPersonalStorage().setIntConfigurationParameter("last_ts_"+key,(int)(_facade.getTimestamp()/1000));
			o = __DEFAULT_RESULT_TRUE;
		} else if ("last_timestamp".equals(functionName)) {
			String key = getStringParameter(parameters, 0);
			if (parameters.size()>1) {
				key = key+getStringParameter(parameters,1);
			}
			int value = _facade.getContext().getPersonalStorage().getIntConfigurationParameter("last_ts_"+key);
			o = new Integer(value);
		} else if ("get_timestamp".equals(functionName)) {
			// Uses the same divide-by-1000 scaling as update_timestamp, so the two values can be
			// compared or subtracted directly.
			o = new Integer((int)(_facade.getTimestamp()/1000));
		} else if ("wb_getCredit".equals(functionName)) {
			o = new Integer(_facade.getCredit());
		} else if ("wb_setCredit".equals(functionName)) {
			// The argument is cast directly, so it must be an Integer; a missing argument throws
			// here because the helper getters are not used.
			Integer value = (Integer)parameters.get(0);
			_facade.setCredit(value);
			o=__DEFAULT_RESULT_TRUE;
		} else if ("wb_showPopup".equals(functionName)) {
			System.out.println("SHOW A POPUP WITH THIS CONTENTS:"+parameters.get(0));
			o=__DEFAULT_RESULT_TRUE;
		} else if ("wb_addCredit".equals(functionName)) {
			Integer value = (Integer)parameters.get(0);
			_facade.addCredit(value);
			o=__DEFAULT_RESULT_TRUE;
		} else if ("connection_send_message_async".equals(functionName)||"connection_send_message_sync".equals(functionName)) {
			String cmd = getStringParameter(parameters, 0);
			String id = getStringParameter(parameters, 1);
			ProtocolMessageItem msgPacket = new ProtocolMessageItem(cmd, id);
			if (parameters.size()>2) {
				for (int i=2;i<parameters.size();i++) {
					msgPacket.appendField(getStringParameter(parameters, i));
				}
			}
			// The packet is queued before the flush is started; a send failure is printed and
			// swallowed, and the result stays null either way.
			_facade.getConnectionManager().pushMessage(msgPacket);
			try {
				if ("connection_send_message_async".equals(functionName)) {
					_facade.getConnectionManager().sendMessagesAsynchronous();
				} else {
					_facade.getConnectionManager().sendMessagesSynchronous();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if ("connection_send_message".equals(functionName)) {
			String cmd = getStringParameter(parameters, 0);
			String id = getStringParameter(parameters, 1);
			ProtocolMessageItem msgPacket = new ProtocolMessageItem(cmd, id);
			if (parameters.size()>2) {
				for (int i=2;i<parameters.size();i++) {
					msgPacket.appendField(getStringParameter(parameters, i));
				}
			}
			// Only queues the packet, leaving it in the connection manager's queue for a later
			// send call.
			_facade.getConnectionManager().pushMessage(msgPacket);
		} else if ("sync_credit".equals(functionName)) {
			_facade.synchronizeCredit();
			o=__DEFAULT_RESULT_TRUE;
		} else if ("sync_refresh_table".equals(functionName)) {
			// Builds a fixed "RR" command with id "0" whose only field is the current bundle id,
			// then sends it synchronously.
			ProtocolMessageItem msgPacket = new ProtocolMessageItem("RR", "0");
			msgPacket.appendField(_facade.getBundleId());
			_facade.getConnectionManager().pushMessage(msgPacket);
			try {
				_facade.getConnectionManager().sendMessagesSynchronous();
			} catch (Exception e) {
				e.printStackTrace();
			}
			o=__DEFAULT_RESULT_TRUE;
		} else if ("sync_data".equals(functionName)) {
			_facade.synchronizeData();
			o=__DEFAULT_RESULT_TRUE;
		} else if ("set_bundle".equals(functionName)) {
			// A missing argument gives bundle id 0.
			Integer idBucket = getIntegerParameter(parameters, 0);
			_facade.getSyncManager().setBundleId(idBucket);
			o=__DEFAULT_RESULT_TRUE;
		} else if ("send_event".equals(functionName)) {
			String type = getStringParameter(parameters,0);
			String subtype = getStringParameter(parameters,1);
			String sender = getStringParameter(parameters,2);
			// The payload may be any object, and is null when the fourth argument is absent.
			Object payload = getParameter(parameters,3);
			_facade.getNotificationManager().sendEvent(type,subtype,sender,payload);
			o=__DEFAULT_RESULT_TRUE;
		} else if ("db_query".equals(functionName)) {
			String query = getStringParameter(parameters,0);
			// Returns the query result unchanged; db_record_count, db_record_get, db_dump_result
			// and db_inner_join cast their list arguments to ArrayList<int[]>.
			o=_facade.getDatabaseManager().executeQuery(query);
		} else if ("db_dump_table_definition".equals(functionName)) {
			String table = getStringParameter(parameters,0);
			// An unknown table prints nothing, but the branch still returns true.
			TableDefinition def = _facade.getDatabaseManager().dictionary.get(table);
			if (def!=null) {
				System.out.println("Table: "+table);
				for (int i=0;i<def.fields.length;i++) {
					System.out.println("\t"+def.fields[i]+":"+def.types[i]);
				}
				System.out.println();
			}
			o=__DEFAULT_RESULT_TRUE;
		} else if ("db_delete_table".equals(functionName)) {
			String table = getStringParameter(parameters,0);
			_facade.getDatabaseManager().deleteTable(table);
			o=__DEFAULT_RESULT_TRUE;
		} else if ("db_dump_table".equals(functionName)) {
			String query = getStringParameter(parameters,0);
			_facade.getDatabaseManager().dumpTable(query);
			o=__DEFAULT_RESULT_TRUE;
		} else if ("db_create_table".equals(functionName)) {
			String table = getStringParameter(parameters,0);
			String fields = getStringParameter(parameters,1);
			String types = getStringParameter(parameters,2);
			// Fields and types are parallel comma-separated lists, and only the first character of
			// each type is kept, e.g. "id,qty" with "i,i" gives {'i','i'}. A types list shorter
			// than the fields list throws, while extra types are ignored.
			if (types!=null&&fields!=null) {
				String[] fList = fields.split(",");
				String[] sTypes = types.split(",");
				char[] cTypes= new char[fList.length];
				for (int i=0;i<fList.length;i++) {
					cTypes[i]=sTypes[i].charAt(0);
				}
				_facade.getDatabaseManager().createTable(table, fList, cTypes);
				return __DEFAULT_RESULT_TRUE;
			} else {
				o=__DEFAULT_RESULT_FALSE;
			}
		} else if ("db_dump_result".equals(functionName)) {
			ArrayList<int[]> res = (ArrayList<int[]>)parameters.get(0);
			_facade.getDatabaseManager().dumpResult(res);
			o=__DEFAULT_RESULT_TRUE;
		} else if ("db_record_count".equals(functionName)) {
			ArrayList<int[]> res = (ArrayList<int[]>)parameters.get(0);
			// The record count is the size of the result list passed in.
			o=new Integer(res.size());
		} else if ("db_record_get".equals(functionName)) {
			ArrayList<int[]> res = (ArrayList<int[]>)parameters.get(0);
			int index = getIntegerParameter(parameters, 1);
			// A missing index gives 0, and an out-of-range index throws IndexOutOfBoundsException.
			o=res.get(index);
		} else if ("db_field_get".equals(functionName)) {
			// The record is the int[] held in the result list, not a copy, so db_field_set changes
			// it in place and later db_field_get calls see the new value.
			int[] record = (int[])parameters.get(0);
			int index = getIntegerParameter(parameters, 1);
			o=new Integer(record[index]);
		} else if ("db_field_set".equals(functionName)) {
			int[] record = (int[])parameters.get(0);
			int index = getIntegerParameter(parameters, 1);
			int value = getIntegerParameter(parameters,2);
			record[index]=value;
		} else if ("db_clone_table".equals(functionName)) {
			String source = getStringParameter(parameters,0);
			String destination = getStringParameter(parameters,1);
			_facade.getDatabaseManager().cloneTable(source, destination);
			o=__DEFAULT_RESULT_TRUE;
		} else if ("db_drop_table".equals(functionName)) {
			String table = getStringParameter(parameters,0);
			_facade.getDatabaseManager().dropTable(table);
			o=__DEFAULT_RESULT_TRUE;
		} else if ("db_update".equals(functionName)) {
			String table = getStringParameter(parameters,0);
			String condition = getStringParameter(parameters,1);
			String operation = getStringParameter(parameters,2);
			UpdateQuery query = _facade.getDatabaseManager().parseUpdateQuery(
					table, 
					condition, 
					operation);
			// Returns the count reported by updateRecords for the parsed update.
			int rCount = _facade.getDatabaseManager().updateRecords(query);
			o = new Integer(rCount);
		} else if ("db_dump_database".equals(functionName)) {
			DatabaseManager m = _facade.getDatabaseManager();
			// Prints only the table names held in the manager's dictionary.
			for (String table : m.dictionary.keySet()) {
				System.out.println(table);
			}
			return __DEFAULT_RESULT_TRUE;
		} else if ("db_insert".equals(functionName)) {
			String table = getStringParameter(parameters, 0);
			// Every argument after the table name is one integer column in order, e.g. ("t",5,9)
			// inserts {5,9}, and null arguments become 0. With no arguments at all the array size
			// is -1, which throws NegativeArraySizeException.
			int[] record = new int[parameters.size()-1];
			for (int i=1;i<parameters.size();i++) {
				record[i-1]=getIntegerParameter(parameters, i);
			}
			_facade.getDatabaseManager().insertRecord(table, record);
			return __DEFAULT_RESULT_TRUE;
		} else if ("db_insert_recordset".equals(functionName)) {
			String table = getStringParameter(parameters, 0);
			ArrayList<int[]> recordset = (ArrayList<int[]>)parameters.get(1);
			_facade.getDatabaseManager().insertRecordSet(table, recordset);
			o=__DEFAULT_RESULT_TRUE;
		} else if ("db_inner_join".equals(functionName)) {
			ArrayList<int[]> vRes=null;
			try {
				// Any cast or join failure is printed, and the result is then null.
				ArrayList<int[]> left = (ArrayList<int[]>)parameters.get(0);
				ArrayList<int[]> right = (ArrayList<int[]>)parameters.get(1);
				Integer leftField = getIntegerParameter(parameters, 2);
				Integer rightField = getIntegerParameter(parameters, 3);
				vRes =_facade.getDatabaseManager().innerJoin(left, right, leftField, rightField);
			} catch (Exception e) {
				e.printStackTrace();
			}
			o= vRes;
		} else if (functionName.startsWith("file_")) {
			// File names are relative to the context's storage folder.
			FileUtils fu = _facade.getContext().getFileUtils();
			// Each file_ function takes its path as the first argument; the default result is
			// true, so only get_contents, exists and dir_contents return anything else.
			String file = getStringParameter(parameters, 0);
			o=__DEFAULT_RESULT_TRUE;
			if ("file_get_contents".equals(functionName)) {
				o=fu.getStringFileContents(file);
			} else if ("file_set_contents".equals(functionName)) {
				fu.createFile(file, getStringParameter(parameters, 1).getBytes());
			} else if ("file_append".equals(functionName)) {
				// Appends by reading the whole file and rewriting it with the extra text; a
				// missing file counts as empty.
				String old = fu.existsFile(file) ? fu.getStringFileContents(file) : "";
				fu.createFile(file, (old+getStringParameter(parameters, 1)).getBytes());
			} else if ("file_delete".equals(functionName)) {
				fu.deleteFile(file);
			} else if ("file_touch".equals(functionName)) {
				// Creates an empty file only when none exists, leaving an existing file's contents
				// untouched.
				if (!fu.existsFile(file)) fu.createFile(file, new byte[0]);
			} else if ("file_exists".equals(functionName)) {
				o=new Boolean(fu.existsFile(file));
			} else if ("file_mkdir".equals(functionName)) {
				fu.createFolder(fu.getFolderPath(file));
			} else if ("file_dir_contents".equals(functionName)) {
				// Copies the listing into a new ArrayList<Object>.
				o=new ArrayList<Object>(fu.getFilesInFolder(file));
			}
		}
		return o;
	}
	
	public String getParameter(ASTElement element, int index) {
		// Adds one to the index, so parameter 0 is read from child 1 of the element.
		return element.getChildAt(index+1).yyValue;
	}


	public Integer getIntegerParameter(ArrayList<Object> parameters, int index)
	{
		Integer integer;
		if (index>=parameters.size())
		{
			integer = __DEFAULT_INT;
		}
		else
		{
			integer = (Integer)parameters.get(index);
		}
		// Covers both an index past the end and an explicit null; a non-Integer argument throws
		// ClassCastException.
		return integer != null ? integer : __DEFAULT_INT;
	}
	
	public Object getParameter(ArrayList<Object> parameters, int index)
	{
		return index >= parameters.size() ? null : parameters.get(index);
	}
	
	public String getStringParameter(ArrayList<Object> parameters, int index)
	{
		// A non-String argument, such as an Integer, throws ClassCastException.
		return index >= parameters.size() ? __DEFAULT_STRING : (String)parameters.get(index);
	}
}
