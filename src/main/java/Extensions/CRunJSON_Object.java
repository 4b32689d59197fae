/*
 * Exposes a JSON document to the host runtime as numbered conditions, actions and expressions,
 * parsing text with org.json and moving a cursor through the parsed tree. actJSON is the cursor:
 * enterObject and enterArray push a copy of it onto parentTop and then overwrite it in place, and
 * gotoParent pops that stack. rootJSON and bookmarks hold further copies to jump back to.
 * loopObject walks the cursor's keys or elements and sets szLoop and loopCount, so CND_ARRAY_LOOP
 * and the value expressions read the current step. Failures store the message in szError and push
 * CND_ON_ERROR, and createRunObject must run before any condition, action or expression because it
 * builds the shared collections.
 */
package Extensions;

import Actions.CActExtension;

import Conditions.CCndExtension;

import Expressions.CValue;

import RunLoop.CCreateObjectInfo;

import Runtime.Log;

import Services.CBinaryFile;

import android.util.SparseArray;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CRunJSON_Object extends CRunExtension
{
	/**
	 * Kinds a cursor node can have. The type checks here test String, Integer, Double, Boolean,
	 * JSONObject and JSONArray, so a value of another class, such as a Long, stays json_none.
	 */
	public enum json_type {json_none,json_object,json_array,json_integer,json_double,json_string,json_boolean,json_null};
	/**
	 * Strings start empty rather than null, so LastError and the CND_ARRAY_LOOP comparison work
	 * before anything fails or loops. The collections and cursor records are built later, in
	 * createRunObject.
	 */
	public CRunJSON_Object()
	{
		rootJSON=null;
		actJSON=null;
		szError="";
		szLoop="";
		expRet=new CValue(0);
	}
	@Override
	public boolean createRunObject(CBinaryFile file, CCreateObjectInfo cob, int version)
	{
		bookmarks=new HashMap<String,ObjJSON>();    
		parentTop= new SparseArray<ObjJSON>();
		loopObject=new HashMap<String,SparseArray<String>>();
		actJSON=new ObjJSON();
		rootJSON=new ObjJSON();
		return false;
	}
	@Override
		public void destroyRunObject(boolean bFast)
		{    
			if(actJSON!=null)actJSON.clear();
			if(rootJSON!=null)rootJSON.clear();
			if(parentTop!=null)parentTop.clear();
			if(bookmarks!=null)bookmarks.clear();
			if(loopObject!=null)loopObject.clear();
			actJSON=null;
			rootJSON=null;
			bookmarks=null;
			parentTop=null;
			loopObject=null;
		}
	@Override
	public int handleRunObject()
	{
		return 2;
	}

	/**
	 * Named copies of cursor records, filled by setBookmark and emptied on each load.
	 */
	private HashMap<String,ObjJSON>bookmarks;
	private HashMap<String,SparseArray<String>>loopObject;
	/**
	 * Stack of ancestor records keyed 0 to topLevel-1. Key 0 holds a copy of the root after a
	 * load, and each container entered pushes the record it was entered from.
	 */
	private SparseArray<ObjJSON>parentTop;
	/**
	 * Next free key of parentTop and so its entry count: 1 right after a load, 3 after entering
	 * two nested containers.
	 */
	private int topLevel;
	/**
	 * 0 outside loopObject. During a loop it is the 1-based step, and the value expressions read
	 * that step's member whenever it is above 0.
	 */
	private int loopCount;
	//***********
	// CONDITIONS
	//***********
	final int	CND_ON_ERROR=					0;
	final int	CND_OBJECT_IS_STRING=			1;
	final int	CND_OBJECT_IS_INTEGER=			2;
	final int	CND_OBJECT_IS_DOUBLE=			3;
	final int	CND_OBJECT_IS_OBJECT=			4;
	final int	CND_OBJECT_IS_ARRAY=			5;
	final int	CND_OBJECT_IS_LOGIC=			6;
	final int	CND_OBJECT_IS_NULL=				7;
	final int	CND_OBJECT_IS_TRUE=				8;
	final int	CND_IS_SUBVALUE_EXIST=			9;
	final int	CND_IS_SUBVALUE_STRING=			10;
	final int	CND_IS_SUBVALUE_INTEGER=		11;
	final int	CND_IS_SUBVALUE_DOUBLE=			12;
	final int	CND_IS_SUBVALUE_OBJECT=			13;
	final int	CND_IS_SUBVALUE_ARRAY=			14;
	final int	CND_IS_SUBVALUE_LOGIC=			15;
	final int	CND_IS_SUBVALUE_NULL=			16;
	final int	CND_IS_SUBVALUE_TRUE=			17;
	final int	CND_ARRAY_SUBVALUE_STRING=		18;
	final int	CND_ARRAY_SUBVALUE_INTEGER=		19;
	final int	CND_ARRAY_SUBVALUE_DOUBLE=		20;
	final int	CND_ARRAY_SUBVALUE_OBJECT=		21;
	final int	CND_ARRAY_SUBVALUE_ARRAY=		22;
	final int	CND_ARRAY_SUBVALUE_LOGIC=		23;
	final int	CND_ARRAY_SUBVALUE_NULL=		24;
	final int	CND_ARRAY_SUBVALUE_TRUE=		25;
	final int	CND_ARRAY_LOOP=					26;
	/**
	 * Count of condition ids reported by getNumberOfConditions; the ids run 0 to 26, so a new
	 * condition takes 27 and this value moves up.
	 */
	final int	CND_LAST=						27;

	//********
	// ACTIONS
	//********
	final int	ACT_LOAD_JSON=					0;
	final int	ACT_ENTER_OBJECT=				1;
	final int	ACT_ENTER_ARRAY=				2;
	final int	ACT_GOTO_PARENT=				3;
	final int	ACT_GOTO_ROOT=					4;
	/**
	 * No action uses id 5; action() ignores any id its switch does not list.
	 */
	final int	ACT_SET_BOOKMARK=				6;
	final int	ACT_GOTO_BOOKMARK=				7;
	final int	ACT_LOOP_OBJECT=				8;

	// EXPRESSIONS
	// -----------
	final int	EXP_GET_ERROR=				0;
	final int	EXP_GET_STRING=				1;
	final int	EXP_GET_INTEGER=			2;
	final int	EXP_GET_LNG64=				3;
	final int	EXP_GET_FLOAT=				4;
	final int	EXP_GET_DOUBLE=				5;
	final int	EXP_GET_COUNT=				6;
	final int	EXP_GET_LOGIC=				7;
	final int	EXP_GET_OBJ_VALUE_STRING=	8;
	final int	EXP_GET_OBJ_VALUE_INTEGER=	9;
	final int	EXP_GET_OBJ_VALUE_LNG64=	10;
	final int	EXP_GET_OBJ_VALUE_FLOAT=	11;
	final int	EXP_GET_OBJ_VALUE_DOUBLE=	12;
	final int	EXP_GET_OBJ_VALUE_COUNT=	13;
	final int	EXP_GET_OBJ_VALUE_LOGIC=	14;
	final int	EXP_GET_ARRAY_OBJ_VALUE_STRING=	15;
	final int	EXP_GET_ARRAY_OBJ_VALUE_INTEGER=16;
	final int	EXP_GET_ARRAY_OBJ_VALUE_LNG64=	17;
	final int	EXP_GET_ARRAY_OBJ_VALUE_FLOAT=18;
	final int	EXP_GET_ARRAY_OBJ_VALUE_DOUBLE=19;
	final int	EXP_GET_ARRAY_OBJ_VALUE_COUNT=20;
	final int	EXP_GET_ARRAY_OBJ_VALUE_LOGIC=21;
	final int	EXP_GET_NAME_LOOP=22;
	final int	EXP_GET_INDEX_LOOP=23;
	//***********
	// VARIABLES
	//***********
	private ObjJSON rootJSON;
	/**
	 * The cursor. Actions overwrite its fields in place, which is why every stored position is
	 * taken with clone().
	 */
	private ObjJSON actJSON;
	private String szError;
	/**
	 * Name given to the running loopObject and matched by CND_ARRAY_LOOP; empty otherwise.
	 */
	private String szLoop;
	/**
	 * One CValue returned by every value expression and refilled on each call, so a caller that
	 * keeps the result sees it change at the next expression.
	 */
	private CValue expRet;
	//************************************************************
	// CONDITIONS
	//************************************************************
	@Override
		public int	getNumberOfConditions()
		{
			return CND_LAST;
		}
	@Override
		public boolean condition(int num, CCndExtension cnd)
		{
			// Every condition but CND_ON_ERROR is false while the current node is empty, e.g.
			// before the first load.
			if(actJSON.obj==null && num!=CND_ON_ERROR)return false;
			switch(num)
			{
				// Passes with no test. The error paths fill szError before pushing this event, so
				// the error expression then returns that message.
				case CND_ON_ERROR:
					return true;
				case CND_OBJECT_IS_STRING:
					return actJSON.type==json_type.json_string;
				case CND_OBJECT_IS_INTEGER:
					return actJSON.type==json_type.json_integer;
				case CND_OBJECT_IS_DOUBLE:
					return actJSON.type==json_type.json_double;
				case CND_OBJECT_IS_OBJECT:
					return actJSON.type==json_type.json_object;
				case CND_OBJECT_IS_ARRAY:
					return actJSON.type==json_type.json_array;
				case CND_OBJECT_IS_LOGIC:
					return actJSON.type==json_type.json_boolean;
				case CND_OBJECT_IS_NULL:
					return actJSON.isNull();
				// Needs both the boolean tag and a true value, so a node holding the string "true"
				// fails.
				case CND_OBJECT_IS_TRUE:
					return actJSON.type==json_type.json_boolean && actJSON.isTrue();
				// has() only looks inside a JSONObject, so on an array or scalar node this is
				// false for any key.
				case CND_IS_SUBVALUE_EXIST:
					return actJSON.has(cnd.getParamExpString(rh,0));
				case CND_IS_SUBVALUE_STRING:
					return checkSubvalue(cnd.getParamExpString(rh,0))==json_type.json_string;
				case CND_IS_SUBVALUE_INTEGER:
					return checkSubvalue(cnd.getParamExpString(rh,0))==json_type.json_integer;
				case CND_IS_SUBVALUE_DOUBLE:
					return checkSubvalue(cnd.getParamExpString(rh,0))==json_type.json_double;
				case CND_IS_SUBVALUE_OBJECT:
					return checkSubvalue(cnd.getParamExpString(rh,0))==json_type.json_object;
				case CND_IS_SUBVALUE_ARRAY:
					return checkSubvalue(cnd.getParamExpString(rh,0))==json_type.json_array;
				case CND_IS_SUBVALUE_LOGIC:
					return checkSubvalue(cnd.getParamExpString(rh,0))==json_type.json_boolean;
				case CND_IS_SUBVALUE_NULL:
					return checkSubvalue(cnd.getParamExpString(rh,0))==json_type.json_null;
				case CND_IS_SUBVALUE_TRUE:
					return checkSubvalueTrue(cnd.getParamExpString(rh,0));
				// The index comes from getParamExpression. An index outside the array makes
				// checkArraySubvalue raise the error event and return json_none, so every type
				// test here fails.
				case CND_ARRAY_SUBVALUE_STRING:
					return checkArraySubvalue(cnd.getParamExpression(rh,0))==json_type.json_string;
				case CND_ARRAY_SUBVALUE_INTEGER:
					return checkArraySubvalue(cnd.getParamExpression(rh,0))==json_type.json_integer;
				case CND_ARRAY_SUBVALUE_DOUBLE:
					return checkArraySubvalue(cnd.getParamExpression(rh,0))==json_type.json_double;
				case CND_ARRAY_SUBVALUE_OBJECT:
					return checkArraySubvalue(cnd.getParamExpression(rh,0))==json_type.json_object;
				case CND_ARRAY_SUBVALUE_ARRAY:
					return checkArraySubvalue(cnd.getParamExpression(rh,0))==json_type.json_array;
				case CND_ARRAY_SUBVALUE_LOGIC:
					return checkArraySubvalue(cnd.getParamExpression(rh,0))==json_type.json_boolean;
				case CND_ARRAY_SUBVALUE_NULL:
					return checkArraySubvalue(cnd.getParamExpression(rh,0))==json_type.json_null;
				case CND_ARRAY_SUBVALUE_TRUE:
					return checkArraySubvalueTrue(cnd.getParamExpression(rh,0));
				// Matches only while loopObject is running under this exact, case-sensitive name,
				// because szLoop is emptied when it returns.
				case CND_ARRAY_LOOP:
					if (szLoop.contentEquals(cnd.getParamExpString(rh,0)))
					{
						Log.Log("eventing ...");
						return true;	
					}
					break;
				default:
					break;
			}
			return false;
		}

		//*******************************
	private json_type checkSubvalue(String value)
	{
		json_type js=json_type.json_none;
		try{
			if(actJSON.obj!=null && actJSON.has(value))
			{
				Object o=((JSONObject)actJSON.obj).get(value);
				if (o instanceof String) js= json_type.json_string;
				if (o instanceof Integer) js= json_type.json_integer;
				if (o instanceof Double) js= json_type.json_double;
				if (o instanceof Boolean) js= json_type.json_boolean;
				if (o instanceof JSONObject) js= json_type.json_object;
				if (o instanceof JSONArray)	js= json_type.json_array;
				if (o == JSONObject.NULL) js= json_type.json_null;
			}
			return js;
		}
		catch (JSONException e)
		{
			Log.Log("JSON Error obtaining type "+e.toString());
			szError=e.getMessage();
			ho.pushEvent(CND_ON_ERROR, 0);
			return js;
		}
	}
	/**
	 * True only for a member holding the boolean true; a missing key, a non-boolean such as the
	 * string "true", or false all give false.
	 */
	private Boolean checkSubvalueTrue(String value)
	{
		Boolean js=false;
		try{
			if(actJSON.obj!=null && actJSON.has(value))
			{
				Object o=((JSONObject)actJSON.obj).get(value);
				if (o instanceof Boolean) {
					js=(Boolean)o;
					return js;
				}
			}
			return js;
		}
		catch (JSONException e)
		{
			Log.Log("JSON Error checking true "+e.toString());
			szError=e.getMessage();
			ho.pushEvent(CND_ON_ERROR, 0);
			return js;
		}
	}
	/**
	 * Works like checkSubvalue but by position in the current array. A non-array node gives
	 * json_none, and an index outside 0 to length-1 makes get() throw, which logs, stores the
	 * message and pushes CND_ON_ERROR.
	 */
	private json_type checkArraySubvalue(int indexV)
	{
		json_type js=json_type.json_none;
		try{
			if(actJSON.obj!=null)
			{
				if( actJSON.obj instanceof JSONArray)
				{
					Object o=((JSONArray)actJSON.obj).get(indexV);
					if (o instanceof String) js= json_type.json_string;
					if (o instanceof Integer) js= json_type.json_integer;
					if (o instanceof Double) js= json_type.json_double;
					if (o instanceof Boolean) js= json_type.json_boolean;
					if (o instanceof JSONObject) js= json_type.json_object;
					if (o instanceof JSONArray)	js= json_type.json_array;
					if (o == JSONObject.NULL) js= json_type.json_null;
				}
			}
			return js;
		}
		catch (JSONException e)
		{
			Log.Log("JSON Error obtaining array type "+e.toString());
			szError=e.getMessage();
			ho.pushEvent(CND_ON_ERROR, 0);
			return js;
		}
	}
	
	/**
	 * True only for an array element holding the boolean true; a bad index raises the error event
	 * and returns false.
	 */
	private Boolean checkArraySubvalueTrue(int indexV)
	{
		Boolean js=false;
		try{
			if(actJSON.obj!=null)
			{
				if( actJSON.obj instanceof JSONArray)
				{
					Object o=((JSONArray)actJSON.obj).get(indexV);
					if (o instanceof Boolean) {
					js=(Boolean)o;
					return js;}
				}
			}
			return js;
		}
		catch (JSONException e)
		{
			Log.Log("JSON Error checking array true "+e.toString());
			szError=e.getMessage();
			ho.pushEvent(CND_ON_ERROR, 0);
			return js;
		}
	}
	//***********
	// ACTIONS
	//***********
	@Override
		public void action(int num, CActExtension act)
		{
			// Ids the switch does not list, such as 5, fall through with no effect.
			switch(num)
			{
				case ACT_LOAD_JSON:
					loadJSON(act.getParamExpString(rh,0),act.getParamExpression(rh,1));
					break;
				case ACT_ENTER_OBJECT:
					enterObject(act.getParamExpString(rh,0));
					break;
				case ACT_ENTER_ARRAY:
					enterArray(act.getParamExpression(rh,0));
					break;
				case ACT_GOTO_PARENT:
					gotoParent();
					break;
				case ACT_GOTO_ROOT:
					gotoRoot();
					break;
				case ACT_SET_BOOKMARK:
					setBookmark(act.getParamExpString(rh,0));
					break;
				case ACT_GOTO_BOOKMARK:
					gotoBookmark(act.getParamExpString(rh,0));
					break;
				case ACT_LOOP_OBJECT:
					loopObject(act.getParamExpString(rh,0));
					break;
			}
		}
		//*******************************
		// Funcion para la carga del JSON
		//*******************************
	private void loadJSON(String structure,int error)
	{
		// Null, empty and one-character text return at once without an error event, leaving the
		// previous document in place.
		if(structure==null || structure.length()<2) return;
		try
		{
			Object obj;
			// The stack and bookmarks are reset before parsing, so a parse that throws leaves the
			// old cursor and root but no ancestors or bookmarks.
			parentTop.clear();
			bookmarks.clear();
			topLevel=0;
			// Only the first character picks the parser: '[' gives a JSONArray, and anything else
			// is handed to JSONObject.
			if(structure.charAt(0)!='['){
				obj = new JSONObject(structure);
				actJSON.type=json_type.json_object;
			}
			else{
				obj = new JSONArray(structure);
				actJSON.type=json_type.json_array;
			}
			actJSON.obj=obj;		// Object to intialize
			actJSON.name="";
			actJSON.index=-1; 	// Valor Inicial
			// Separate copies for rootJSON and stack key 0 keep both fixed when the cursor's
			// fields are later overwritten.
			rootJSON=actJSON.clone();
			parentTop.append(topLevel,rootJSON.clone());
			topLevel++;
			if(bookmarks!=null) bookmarks.clear();
			if(loopObject!=null) loopObject.clear();
		} catch (JSONException e)
		{
			Log.Log("JSON Parser Error parsing data "+e.toString());
			szError=e.getMessage();
			ho.pushEvent(CND_ON_ERROR, 0);
		}
	}
		//*******************************
	private void enterObject(String name)
	{
		try{
			json_type js=json_type.json_none;
			if(actJSON.obj instanceof JSONObject)
			{
				JSONObject j=(JSONObject)actJSON.obj;
				Object o;
				Boolean isJ=false;
				if(j!=null)
				{
					o=j.get(name);
					if (o instanceof String) js= json_type.json_string;
					if (o instanceof Integer) js= json_type.json_integer;
					if (o instanceof Double) js= json_type.json_double;
					if (o instanceof Boolean) js= json_type.json_boolean;
					// Only an object or array member pushes the current node, so gotoParent from
					// that container returns here. A scalar pushes nothing, so a following
					// gotoParent pops the entry pushed when the enclosing container was entered. A
					// JSON null member matches no test and is entered with type json_none.
					if (o instanceof JSONObject){js= json_type.json_object;isJ=true;}
					if (o instanceof JSONArray)	{isJ=true;js= json_type.json_array;}
					if(isJ){
						ObjJSON n=actJSON.clone();
						parentTop.append(topLevel,n);
						topLevel++;
					}
					// The record is rewritten rather than replaced, so the copy pushed above is
					// what keeps the old position.
					actJSON.name=name;
					actJSON.index=-1;
					actJSON.type=js;
					actJSON.obj=o;
				}
			}
		}
		catch (JSONException e)
		{
			Log.Log("JSON Error obtaining type/value "+e.toString());
			szError=e.getMessage();
			ho.pushEvent(CND_ON_ERROR, 0);
		}
	}
		//***********************************
	private void enterArray(int index)
	{
		json_type js=json_type.json_none;
		if(actJSON.obj instanceof JSONArray)
		{
			JSONArray ja=(JSONArray)actJSON.obj;
			Object o;
			Boolean isJ=false;
			if(ja!=null)
			{
				try{
					if(ja instanceof JSONArray)
					{
						o=ja.get(index);
						if (o instanceof String) js= json_type.json_string;
						if (o instanceof Integer) js= json_type.json_integer;
						if (o instanceof Double) js= json_type.json_double;
						if (o instanceof Boolean) js= json_type.json_boolean;
						if (o instanceof JSONObject){isJ=true;js= json_type.json_object;}
						if (o instanceof JSONArray)	{isJ=true;js= json_type.json_array;}
						// Same rule as in enterObject: only containers push the current node.
						if(isJ)
						{
							ObjJSON n=actJSON.clone();
							parentTop.append(topLevel,n);
							topLevel++;
						}
						actJSON.name="";
						actJSON.index=index;
						actJSON.type=js;
						actJSON.obj=o;
					}
				}
				catch (JSONException e)
				{
					Log.Log("JSON Error reading an Array Index type/value "+e.toString());
					szError=e.getMessage();
					ho.pushEvent(CND_ON_ERROR, 0);
				} }}
	}
		//******************************
	private void gotoParent()
	{
		if(parentTop.size()==0) return;
		if(topLevel>0)
			topLevel--;
		// The popped record itself becomes the cursor, and removing it next keeps the stack from
		// sharing it with the cursor.
		actJSON=parentTop.get(topLevel);
		Log.Log("Parent Object at level: "+topLevel+" object "+actJSON.obj);
		parentTop.remove(topLevel);
		if(topLevel==0)
		{
			parentTop.clear();
			ObjJSON n=rootJSON.clone();
			parentTop.append(topLevel,n);
			topLevel++;
		}
	}
	/**
	 * Does nothing before a load. Otherwise the cursor becomes a root copy and the stack is reset
	 * to that single entry, as it is right after loadJSON.
	 */
	private void gotoRoot()
	{
		if(rootJSON.obj==null) return;
		topLevel=0;
		actJSON=rootJSON.clone();
		parentTop.clear();
		ObjJSON n=actJSON.clone();
		parentTop.append(topLevel,n);
		topLevel++;
	}
	/**
	 * A repeated name replaces the earlier bookmark.
	 */
	private void setBookmark(String name)
	{
		// Stores a copy, so moving actJSON later leaves the bookmark on the marked node. Loading a
		// document clears all bookmarks.
		bookmarks.put(name,actJSON.clone());
	}
	/**
	 * An unknown name leaves the cursor where it is and raises no error event.
	 */
	private void gotoBookmark(String name)
	{
		if(bookmarks.containsKey(name))
		{
			// actJSON becomes a copy of the bookmark, so the bookmark stays put. The parent stack
			// is left as it was.
			actJSON=bookmarks.get(name).clone();
		}
	}
	/**
	 * An empty name returns at once with no event. The cursor's obj is not moved during the walk,
	 * so it still holds the object or array being walked while the events are raised.
	 */
	private void loopObject(String name)
	{
		if(name.length()==0) return;
		szLoop=name;
		loopCount=0;
		SparseArray<String>so=new SparseArray<String>();
		if(actJSON.type==json_type.json_object)
		{
			// clone() is shallow, so jo is the cursor's own JSONObject.
			JSONObject jo=(JSONObject)actJSON.clone().obj;
			Iterator<String> it=jo.keys();
			while(it.hasNext())
			{
				String key=it.next();
				if(jo.has(key))
				{
					// name and type are overwritten for each key while obj stays the object being
					// looped. After the loop the type is the object's again; name holds the last key.
					actJSON.name=key;
					json_type js=json_type.json_none;
					Object o;
					try
					{
						o=jo.get(key);
						if (o instanceof String) js= json_type.json_string;
						if (o instanceof Integer) js= json_type.json_integer;
						if (o instanceof Double) js= json_type.json_double;
						if (o instanceof Boolean) js= json_type.json_boolean;
						if (o instanceof JSONObject){js= json_type.json_object;}
						if (o instanceof JSONArray)	{js= json_type.json_array;}
						actJSON.type=js;
						// Incremented before the event, so loopCount is 1-based inside the event:
						// the third key raises its event with loopCount 3.
						loopCount++;
						ho.generateEvent(CND_ARRAY_LOOP,0);
					} catch (JSONException e1)
					{
						e1.printStackTrace();
					}
					
				}
			}
			actJSON.type=json_type.json_object;
		}
		
		else if(actJSON.type==json_type.json_array)
		{
			// For an array the cursor is left unchanged and one event is raised per element, with
			// loopCount running from 1 to the length. Named value expressions then read from
			// element loopCount-1.
			JSONArray ja=(JSONArray)actJSON.clone().obj;
			try {
				// This throws when the array is empty or element 0 is not an object, and the catch
				// is then reached before any event is raised.
				JSONArray ja1=ja.getJSONObject(0).names();
				
					for(int indA=0;indA<ja.length();indA++)
					{
						loopCount++;
						Log.Log("generating ...");
						ho.generateEvent(CND_ARRAY_LOOP,0);
						
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
		}
		// Cleared so CND_ARRAY_LOOP stops matching and the current node is read as itself once
		// the loop ends.
		szLoop="";
		loopCount=0;
	}
	//***********
	// EXPRESSIONS
	//***********
	@Override
		public CValue expression(int num)
		{
			// An id not listed returns a new CValue(0) rather than the shared expRet.
			switch(num)
			{
				case EXP_GET_ERROR:
					return LastError();
				case EXP_GET_STRING:
					return getStringValueFromJsonName(null);
				case EXP_GET_INTEGER:
					return getIntegerValueFromJsonName(null);
				case EXP_GET_LNG64:
					return getLongValueFromJsonName(null);
				case EXP_GET_FLOAT:
					return getFloatValueFromJsonName(null);
				case EXP_GET_DOUBLE:
					return getDoubleValueFromJsonName(null);
				case EXP_GET_COUNT:
					return getCountValueFromJsonName(null);
				case EXP_GET_LOGIC:
					return getLogicValueFromJsonName(null);
				case EXP_GET_OBJ_VALUE_STRING:
					return getStringValueFromJsonName(ho.getExpParam().getString());
				case EXP_GET_OBJ_VALUE_INTEGER:
					return getIntegerValueFromJsonName(ho.getExpParam().getString());
				case EXP_GET_OBJ_VALUE_LNG64:
					return getLongValueFromJsonName(ho.getExpParam().getString());
				case EXP_GET_OBJ_VALUE_FLOAT:
					return getFloatValueFromJsonName(ho.getExpParam().getString());
				case EXP_GET_OBJ_VALUE_DOUBLE:
					return getDoubleValueFromJsonName(ho.getExpParam().getString());
				case EXP_GET_OBJ_VALUE_COUNT:
					return getCountValueFromJsonName(ho.getExpParam().getString());
				case EXP_GET_OBJ_VALUE_LOGIC:
					return getLogicValueFromJsonName(ho.getExpParam().getString());
				case EXP_GET_ARRAY_OBJ_VALUE_STRING:
					return getArrayStringFromJsonIndex(ho.getExpParam().getInt());
				case EXP_GET_ARRAY_OBJ_VALUE_INTEGER:
					return getArrayIntegerFromJsonIndex(ho.getExpParam().getInt());
				case EXP_GET_ARRAY_OBJ_VALUE_LNG64:
					return getArrayLongFromJsonIndex(ho.getExpParam().getInt());
				case EXP_GET_ARRAY_OBJ_VALUE_FLOAT:
					return getArrayFloatFromJsonIndex(ho.getExpParam().getInt());
				case EXP_GET_ARRAY_OBJ_VALUE_DOUBLE:
					return getArrayDoubleFromJsonIndex(ho.getExpParam().getInt());
				case EXP_GET_ARRAY_OBJ_VALUE_COUNT:
					return getArrayCountFromJsonIndex(ho.getExpParam().getInt());
				case EXP_GET_ARRAY_OBJ_VALUE_LOGIC:
					return getArrayLogicFromJsonIndex(ho.getExpParam().getInt());
				case EXP_GET_NAME_LOOP:
					return nameLoop();
				case EXP_GET_INDEX_LOOP:
					return indexLoop();
			}
			return new CValue(0);
		}
		//******************
		// Last Error Message
		//******************
	private CValue LastError()
	{
		// Empty until an error occurs. It then keeps the last message, since nothing here resets
		// it on success.
		expRet.forceString(szError);
		return expRet;
	}
	//***********************
	// functions to get value
	//***********************
	//*************
	// STRING FROM
	//*************
	private CValue getStringValueFromJsonName(String name)
	{
		String szRet = "";
		try
		{
			if(name!=null)
			{
				// has() is false unless obj is a JSONObject, so the cast cannot fail here.
				if(actJSON.type!=json_type.json_array && actJSON.has(name))
				{
					szRet=((JSONObject)actJSON.obj).getString(name);
				}
				else if(loopCount>0 && actJSON.obj instanceof JSONArray)
				{
					szRet=((JSONArray)actJSON.obj).getJSONObject(loopCount-1).getString(name);
				}
			}
			else
			{
				if(actJSON.obj!=null)
				{
					// A non-string cursor outside a loop yields "" without an error event.
					if (loopCount==0 && actJSON.obj instanceof String)
						szRet=(String)actJSON.obj;
					else if(loopCount>0)
					{
						// Re-walks the same object's keys in the order loopObject used and stops
						// at the loopCount-th one, so at step 3 it reads the third key.
						Iterator<String> iterator = ((JSONObject)actJSON.obj).keys();
						int i=0;
						while(iterator.hasNext() && i<loopCount)
						{
							i++;
							String key=iterator.next();
							if(i==loopCount)
							{
								szRet=((JSONObject)actJSON.obj).getString(key);
								break;
							}
						}
						
						
					}
				}
			}
		}
		catch (JSONException e)
		{
			Log.Log("JSON Error obtaining string "+e.toString());
			szError=e.getMessage();
			ho.pushEvent(CND_ON_ERROR, 0);
		}
		// Failures also end here, with the default "".
		expRet.forceString(szRet);
		return expRet;
	}
	//***************
	// INTEGER FROM
	//***************
	private CValue getIntegerValueFromJsonName(String name)
	{
		int szRet = 0;
		try
		{
			if(name!=null)
			{
				if(actJSON.type!=json_type.json_array && actJSON.has(name))
				{
					szRet=((JSONObject)actJSON.obj).getInt(name);
				}
				else if(loopCount>0 && actJSON.obj instanceof JSONArray)
				{
					szRet=((JSONArray)actJSON.obj).getJSONObject(loopCount-1).getInt(name);
				}
			}
			else
			{
				if(actJSON.obj!=null)
				{
					// Only an Integer qualifies, so a Double cursor such as 2.5 gives 0 outside a
					// loop.
					if (loopCount==0 && actJSON.obj instanceof Integer)
						szRet=(Integer)actJSON.obj;
					else if(loopCount>0)
					{
						Iterator<String> iterator = ((JSONObject)actJSON.obj).keys();
						int i=0;
						while(iterator.hasNext() && i<loopCount)
						{
							i++;
							String key=iterator.next();
							if(i==loopCount)
							{
								szRet=((JSONObject)actJSON.obj).getInt(key);
								break;
							}
						}
						
						
					}
				}
			}
		}
		catch (JSONException e)
		{
			Log.Log("JSON Error obtaining string "+e.toString());
			szError=e.getMessage();
			ho.pushEvent(CND_ON_ERROR, 0);
		}
		expRet.forceInt(szRet);
		return expRet;
	}
	//*****************
	// LONG INTEGER FROM
	//*****************
	private CValue getLongValueFromJsonName(String name)
	{
		long szRet = 0;
		try
		{
			if(name!=null)
			{
				if(actJSON.type!=json_type.json_array && actJSON.has(name))
				{
					szRet=((JSONObject)actJSON.obj).getLong(name);
				}
				else if(loopCount>0 && actJSON.obj instanceof JSONArray)
				{
					szRet=((JSONArray)actJSON.obj).getJSONObject(loopCount-1).getLong(name);
				}
			}
			else
			{
				if(actJSON.obj!=null)
				{
					// org.json holds a whole number that fits an int as Integer.
					if (loopCount==0 && (actJSON.obj instanceof Long || actJSON.obj instanceof Integer))
						szRet=((Number)actJSON.obj).longValue();
					else if(loopCount>0)
					{
						Iterator<String> iterator = ((JSONObject)actJSON.obj).keys();
						int i=0;
						while(iterator.hasNext() && i<loopCount)
						{
							i++;
							String key=iterator.next();
							if(i==loopCount)
							{
								szRet=((JSONObject)actJSON.obj).getLong(key);
								break;
							}
						}
						
						
					}
				}
			}
		}
		catch (JSONException e)
		{
			Log.Log("JSON Error obtaining string "+e.toString());
			szError=e.getMessage();
			ho.pushEvent(CND_ON_ERROR, 0);
		}
		expRet.forceString(String.valueOf(szRet));
		return expRet;
	}
	//***************
	// FLOAT FROM
	//***************
	private CValue getFloatValueFromJsonName(String name)
	{
		float szRet = 0;
		try
		{
			if(name!=null)
			{
				if(actJSON.type!=json_type.json_array && actJSON.has(name))
				{
					szRet=(float) ((JSONObject)actJSON.obj).getDouble(name);
				}
				else if(loopCount>0 && actJSON.obj instanceof JSONArray)
				{
					szRet=(float) ((JSONArray)actJSON.obj).getJSONObject(loopCount-1).getDouble(name);
				}
			}
			else
			{
				if(actJSON.obj!=null)
				{
					// Any Number qualifies here, Integer included, so 3 gives 3.0.
					if (loopCount==0 && actJSON.obj instanceof Number)
						szRet=((Number)actJSON.obj).floatValue();
					else if(loopCount>0)
					{
						Iterator<String> iterator = ((JSONObject)actJSON.obj).keys();
						int i=0;
						while(iterator.hasNext() && i<loopCount)
						{
							i++;
							String key=iterator.next();
							if(i==loopCount)
							{
								szRet=(float) ((JSONObject)actJSON.obj).getDouble(key);
								break;
							}
						}
						
						
					}
				}
			}
		}
		catch (JSONException e)
		{
			Log.Log("JSON Error obtaining string "+e.toString());
			szError=e.getMessage();
			ho.pushEvent(CND_ON_ERROR, 0);
		}
		expRet.forceDouble(szRet);
		return expRet;
	}
	//***************
	// DOUBLE FROM
	//***************
	private CValue getDoubleValueFromJsonName(String name)
	{
		double szRet = 0;
		try
		{
			if(name!=null)
			{
				if(actJSON.type!=json_type.json_array && actJSON.has(name))
				{
					szRet=((JSONObject)actJSON.obj).getDouble(name);
				}
				else if(loopCount>0 && actJSON.obj instanceof JSONArray)
				{
					szRet=((JSONArray)actJSON.obj).getJSONObject(loopCount-1).getDouble(name);
				}
			}
			else
			{
				if(actJSON.obj!=null)
				{
					if (loopCount==0 && actJSON.obj instanceof Number)
						szRet=((Number)actJSON.obj).doubleValue();
					else if(loopCount>0)
					{
						Iterator<String> iterator = ((JSONObject)actJSON.obj).keys();
						int i=0;
						while(iterator.hasNext() && i<loopCount)
						{
							i++;
							String key=iterator.next();
							if(i==loopCount)
							{
								szRet=((JSONObject)actJSON.obj).getDouble(key);
								break;
							}
						}
						
						
					}
				}
			}
		}
		catch (JSONException e)
		{
			Log.Log("JSON Error obtaining string "+e.toString());
			szError=e.getMessage();
			ho.pushEvent(CND_ON_ERROR, 0);
		}
		expRet.forceString(String.valueOf(szRet));
		return expRet;
	}
	//***************
	// NUMBER keys...
	//***************
	/**
	 * An object's number of keys or an array's number of elements; 0 for any other value.
	 */
	private int sizeOf(Object o)
	{
		if(o instanceof JSONObject) return ((JSONObject)o).length();
		if(o instanceof JSONArray) return ((JSONArray)o).length();
		return 0;
	}
	/**
	 * Without a name it counts the cursor itself and ignores loopCount: an array of four elements
	 * gives 4 and a scalar gives 0. The catch takes any Exception, so a failed cast also sets
	 * szError and pushes the error event.
	 */
	private CValue getCountValueFromJsonName(String name)
	{
		int szRet = 0;
		try
		{
			if(name!=null)
			{
				// The named member's own size.
				if(actJSON.type!=json_type.json_array && actJSON.has(name))
				{
					szRet=sizeOf(((JSONObject)actJSON.obj).get(name));
				}else if(loopCount>0 && actJSON.obj instanceof JSONArray)
				{
					szRet=sizeOf(((JSONArray)actJSON.obj).getJSONObject(loopCount-1).get(name));
				}
			}
			else
			{
				szRet=sizeOf(actJSON.obj);
			}
		}
		catch (Exception e)
		{
			Log.Log("JSON Error obtaining string "+e.toString());
			szError=e.getMessage();
			ho.pushEvent(CND_ON_ERROR, 0);
		}
		expRet.forceInt(szRet);
		return expRet;
	}
	//***************
	// Boolean FROM
	//***************
	private CValue getLogicValueFromJsonName(String name)
	{
		boolean szRet = false;
		try
		{
			if(name!=null)
			{
				if(actJSON.type!=json_type.json_array && actJSON.has(name))
				{
					szRet=((JSONObject)actJSON.obj).getBoolean(name);
				}
				else if(loopCount>0 && actJSON.obj instanceof JSONArray)
				{
					szRet=((JSONArray)actJSON.obj).getJSONObject(loopCount-1).getBoolean(name);
				}
			}
			else
			{
				if(actJSON.obj!=null)
				{
					if (loopCount==0 && actJSON.obj instanceof Boolean)
						szRet=((Boolean)actJSON.obj).booleanValue();
					else if(loopCount>0)
					{
						Iterator<String> iterator = ((JSONObject)actJSON.obj).keys();
						int i=0;
						while(iterator.hasNext() && i<loopCount)
						{
							i++;
							String key=iterator.next();
							if(i==loopCount)
							{
								szRet=((JSONObject)actJSON.obj).getBoolean(key);
								break;
							}
						}
						
						
					}
				}
			}
		}
		catch (JSONException e)
		{
			Log.Log("JSON Error obtaining string "+e.toString());
			szError=e.getMessage();
			ho.pushEvent(CND_ON_ERROR, 0);
		}
		expRet.forceInt(szRet?1:0);
		return expRet;
	}
	
	//***************
	// STRING FROM INDEX ARRAY
	//***************
	private CValue getArrayStringFromJsonIndex(int indexV)
	{
		String szRet = "";
		try
		{
			if(actJSON.obj!=null)
			{
				if( actJSON.obj instanceof JSONArray){
					JSONArray ja=(JSONArray)actJSON.obj;
					if(ja.length()>=0 && ja.length()>=indexV)
						szRet=ja.getString(indexV);
				}
			}
		}
		catch (JSONException e)
		{
			Log.Log("JSON Error obtaining string "+e.toString());
			szError=e.getMessage();
			ho.pushEvent(CND_ON_ERROR, 0);
		}
		expRet.forceString(szRet);
		return expRet;
	}
	//***************
	// integer FROM INDEX ARRAY
	//***************
	private CValue getArrayIntegerFromJsonIndex(int indexV)
	{
		int szRet = 0;
		try
		{
			if(actJSON.obj!=null)
			{
				if( actJSON.obj instanceof JSONArray){
					JSONArray ja=(JSONArray)actJSON.obj;
					if(ja.length()>=0 && ja.length()>=indexV)
						szRet=ja.getInt(indexV);
				}
			}
		}
		catch (JSONException e)
		{
			Log.Log("JSON Error obtaining string "+e.toString());
			szError=e.getMessage();
			ho.pushEvent(CND_ON_ERROR, 0);
		}
		expRet.forceInt(szRet);
		return expRet;
	}
	//***************
	// long FROM INDEX ARRAY
	//***************
	private CValue getArrayLongFromJsonIndex(int indexV)
	{
		long szRet = 0;
		try
		{
			if(actJSON.obj!=null)
			{
				if( actJSON.obj instanceof JSONArray){
					JSONArray ja=(JSONArray)actJSON.obj;
					if(ja.length()>=0 && ja.length()>=indexV)
						szRet=ja.getLong(indexV);
				}
			}
		}
		catch (JSONException e)
		{
			Log.Log("JSON Error obtaining string "+e.toString());
			szError=e.getMessage();
			ho.pushEvent(CND_ON_ERROR, 0);
		}
		expRet.forceString(String.valueOf(szRet));
		return expRet;
	}
	//***************
	// float FROM INDEX ARRAY
	//***************
	private CValue getArrayFloatFromJsonIndex(int indexV)
	{
		float szRet = 0;
		try
		{
			if(actJSON.obj!=null)
			{
				if( actJSON.obj instanceof JSONArray){
					JSONArray ja=(JSONArray)actJSON.obj;
					if(ja.length()>=0 && ja.length()>=indexV)
						szRet=(float)ja.getDouble(indexV);
				}
			}
		}
		catch (JSONException e)
		{
			Log.Log("JSON Error obtaining string "+e.toString());
			szError=e.getMessage();
			ho.pushEvent(CND_ON_ERROR, 0);
		}
		expRet.forceDouble(szRet);
		return expRet;
	}
	//***************
	// double FROM INDEX ARRAY
	//***************
	private CValue getArrayDoubleFromJsonIndex(int indexV)
	{
		double szRet = 0;
		try
		{
			if(actJSON.obj!=null)
			{
				if( actJSON.obj instanceof JSONArray){
					JSONArray ja=(JSONArray)actJSON.obj;
					if(ja.length()>=0 && ja.length()>=indexV)
						szRet=ja.getDouble(indexV);
				}
			}
		}
		catch (JSONException e)
		{
			Log.Log("JSON Error obtaining string "+e.toString());
			szError=e.getMessage();
			ho.pushEvent(CND_ON_ERROR, 0);
		}
		expRet.forceString(String.valueOf(szRet));
		return expRet;
	}
	//***************
	// Count FROM INDEX ARRAY
	//***************
	private CValue getArrayCountFromJsonIndex(int indexV)
	{
		int szRet = 0;
		try
		{
			if(actJSON.obj!=null)
			{
				if( actJSON.obj instanceof JSONArray){
					JSONArray ja=(JSONArray)actJSON.obj;
					if(ja.length()>=0 && ja.length()>=indexV)
						szRet=sizeOf(ja.get(indexV)); // the element's own size
				}
			}
		}
		catch (Exception e)
		{
			Log.Log("JSON Error obtaining string "+e.toString());
			szError=e.getMessage();
			ho.pushEvent(CND_ON_ERROR, 0);
		}
		expRet.forceInt(szRet);
		return expRet;
	}
	//***************
	// Logic FROM INDEX ARRAY
	//***************
	private CValue getArrayLogicFromJsonIndex(int indexV)
	{
		boolean szRet = false;
		try
		{
			if(actJSON.obj!=null)
			{
				if( actJSON.obj instanceof JSONArray){
					JSONArray ja=(JSONArray)actJSON.obj;
					if(ja.length()>=0 && ja.length()>=indexV)
						szRet=ja.getBoolean(indexV);
				}
			}
		}
		catch (JSONException e)
		{
			Log.Log("JSON Error obtaining string "+e.toString());
			szError=e.getMessage();
			ho.pushEvent(CND_ON_ERROR, 0);
		}
		expRet.forceInt(szRet?1:0);
		return expRet;
	}
	/**
	 * The running loop's name, or "" outside a loop.
	 */
	private CValue nameLoop()
	{
		expRet.forceString(szLoop);
		return expRet;
	}
	private CValue indexLoop()
	{
		// 1-based position of the current loop step, or 0 outside a loop.
		expRet.forceInt(loopCount);
		return expRet;
	}
	/**
	 * One cursor position: obj is the org.json value and name the key it was reached by ("" at the
	 * root and for array elements). index is its element position (-1 otherwise) and type is its
	 * tag. Records are changed in place, so every stored position is a clone.
	 */
	public class ObjJSON {
		public Object obj;
		public int index;
		public String name;
		public json_type type=json_type.json_none;
		public ObjJSON()
		{
			
		}

		public Boolean isNull()
		{
			// org.json reads a JSON null as JSONObject.NULL.
			return obj==JSONObject.NULL;
		}
		/**
		 * True only when obj is a Boolean holding true; null or any other class gives false.
		 */
		public Boolean isTrue()
		{
			Boolean val=false;
			if(obj!=null)
			{
				if(obj instanceof Boolean)
				{
					val=(Boolean)obj;
					return val;
				}
			}
			return val;
		}
		/**
		 * False unless obj is a JSONObject containing the key.
		 */
		public Boolean has(String value)
		{
			Boolean isTrue=false;
			if(obj!=null)
			{
				if(obj instanceof JSONObject)
				{
					isTrue=((JSONObject)obj).has(value);
					return isTrue;
				}
			}
			return isTrue;
		}
		// Constructor con copia.
		public final ObjJSON copy(ObjJSON objIn)
		{
			ObjJSON nameJSON=new ObjJSON();
				nameJSON.obj=objIn.obj;
				nameJSON.type=objIn.type;
				nameJSON.name=objIn.name;
			return nameJSON;
		}
		@Override
		public final ObjJSON clone()
		{
			ObjJSON nameJSON=new ObjJSON();
				nameJSON.obj=obj;
				nameJSON.type=type;
				nameJSON.name=name;
			return nameJSON;
		}
		/**
		 * Returns the record to its empty state (no value, no name, json_none, index -1), which
		 * condition() treats as empty.
		 */
		public void clear()
		{
			obj=null;
			name="";
			type=json_type.json_none;
			index=-1;
		}
	}
}
