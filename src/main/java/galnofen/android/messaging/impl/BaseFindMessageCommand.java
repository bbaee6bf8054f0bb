/*
 * Base for commands that search stored messages. Callers chain setters to collect criteria:
 * message ids, a date range, source and target types and ids, sorting, grouping and paging.
 * execute() turns these into a MessageQuery and runs it through the messaging module's manager
 * with the inferred callback. Subclasses supply the message type. If anything fails while the
 * query is built or started, the error is reported through that same callback instead of being
 * thrown.
 */
package galnofen.android.messaging.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import galnofen.android.Callback;
import galnofen.android.impl.Command;
import galnofen.android.impl.GalnofenInternal;
import galnofen.android.impl.modules.MessagingModule;
import galnofen.android.impl.util.Logger;
import galnofen.android.impl.util.GalnofenUtil;
import galnofen.android.messaging.AddressType;
import galnofen.android.messaging.GroupDescriptor;
import galnofen.android.messaging.SortDescriptor;

public abstract class BaseFindMessageCommand<E extends BaseFindMessageCommand, C extends Callback> extends Command<E, C, Void> {

	

	protected static final Logger LOGGER = new Logger(BaseFindMessageCommand.class); 

     /**
      * For the lists, the add methods append and the set methods replace. The two maps hold a
      * separate id list for each address type.
      */
     final private ArrayList<String> messageIds = new ArrayList<String>();
     final private ArrayList<AddressType> sourceTypes = new ArrayList<AddressType>();
     final private ArrayList<AddressType> targetTypes = new ArrayList<AddressType>();
     final private HashMap<AddressType, ArrayList<String>> sourceIds = new HashMap<AddressType, ArrayList<String>>();
     final private HashMap<AddressType, ArrayList<String>> targetIds = new HashMap<AddressType, ArrayList<String>>();
	
	private SortDescriptor sortDescriptor = null;
	private GroupDescriptor groupDescriptor = null;
	private Date startDate = null;
	private Date endDate = null;
	/**
	 * The offset is only applied when it is not zero. The limit is always applied, and it stays
	 * 100 unless changed.
	 */
	private int offset = 0;
	private int limit = 100;

	public E setSortBy(SortDescriptor sortDescriptor){
		this.sortDescriptor = sortDescriptor;
		return (E) this;
	}

	public SortDescriptor getSortBy(){
		return sortDescriptor;
	}
	
	public E setGroupBy(GroupDescriptor groupDescriptor){
		this.groupDescriptor = groupDescriptor;
		return (E)this;
	}

	public GroupDescriptor getGroupBy(){
		return groupDescriptor;
	}
	
	public E setOffset(int offset){
		this.offset = offset;
		return (E)this;
	}
	public int getOffset(){
		return offset;
	}
	public E setLimit(int limit){
		this.limit = limit;
		return (E)this;
	}
	public int getLimit(){
		return limit;
	}
	
	/** Add Message Ids to the search criteria. */
	public E addMessageIds(String... messageIds){
		// Duplicates are kept. A null array, rather than zero arguments, makes Collections.addAll
		// throw.
		Collections.addAll(this.messageIds, messageIds);
		return (E)this;
	}
	/** Set Message Ids to the search criteria. */
	public E setMessageIds(String... messageIds){
		this.messageIds.clear();
		Collections.addAll(this.messageIds, messageIds);
		return (E)this;
	}
	/** Get Message Ids to the search criteria. */
	public String[] getMessageIds(){
		return messageIds.toArray(new String[messageIds.size()]);
	}
	
	/** Set start date. */
	public E setStartDate(Date start){
		this.startDate = start;
		return (E)this;
	}
	/** Get start date. */
	public Date getStartDate(){
		return startDate;
	}
	
	/** Set end date. */
	public E setEndDate(Date end){
		this.endDate = end;
		return (E)this;
	}
	/** Get end date. */
	public Date getEndDate(){
		return endDate;
	}
	
	/** Adds Source Types (e.g. Member, Group) to the search criteria. */
	public E addSourceTypes(AddressType... sourceTypes){
		Collections.addAll(this.sourceTypes, sourceTypes);
		return (E)this;
	}
	
	/** Sets Source Types to the search criteria. */
	public E setSourceTypes(AddressType... sourceTypes){
		this.sourceTypes.clear();
		Collections.addAll(this.sourceTypes, sourceTypes);
		return (E)this;
	}
	
	/** Gets Source Types to the search criteria. */
	public AddressType[] getSourceTypes(){
		return sourceTypes.toArray(new AddressType[sourceTypes.size()]);
	}

	
	
	/** Adds Source IDs with given Source Type to the search criteria.*/
	public E addSourceIds(AddressType sourceType, String ... sourceIds){
		ArrayList<String> ids = this.sourceIds.get(sourceType);
		if (ids == null){
			// The list for a type is created on first use, and later calls append to it. The copy
			// keeps the caller's array apart from the stored list.
			this.sourceIds.put(sourceType, new ArrayList<String>(Arrays.asList(sourceIds)));
		}else{
			Collections.addAll(ids, sourceIds);
		}		
		return (E)this;
	}
		
	/** Sets Source IDs with given Source Type to the search criteria.*/
	public E setSourceIds(AddressType sourceType, String ... sourceIds){
		// Replaces the ids for this type only. Ids stored under other types remain.
		this.sourceIds.put(sourceType, new ArrayList<String>(Arrays.asList(sourceIds)));
		return (E)this;
	}
	
	/** Get Source IDs with given Source Type from the search criteria.*/
	public String[] getSourceIds(AddressType sourceType){
		ArrayList<String> ids = sourceIds.get(sourceType);
		// Returns null, not an empty array, when the type has no entry.
		return ids==null?null:ids.toArray(new String[ids.size()]);
	}
	
	/** Adds Target Types (e.g. Member, Group) to the search criteria. */
	public E addTargetTypes(AddressType... targetTypes){
		Collections.addAll(this.targetTypes, targetTypes);
		return (E)this;
	}
	
	/** Sets Target Types to the search criteria. */
	public E setTargetTypes(AddressType... targetTypes){
		this.targetTypes.clear();
		Collections.addAll(this.targetTypes, targetTypes);
		return (E)this;
	}
	
	/** Gets Target Types to the search criteria. */
	public AddressType[] getTargetTypes(){
		return targetTypes.toArray(new AddressType[targetTypes.size()]);
	}

	/** Adds Target IDs with given Target Type to the search criteria.*/
	public E addTargetIds(AddressType targetType, String ... targetIds){
		ArrayList<String> ids = this.targetIds.get(targetType);
		if (ids == null){
			this.targetIds.put(targetType, new ArrayList<String>(Arrays.asList(targetIds)));
		}else{
			Collections.addAll(ids, targetIds);
		}		
		return (E)this;
	}
	
	/** Sets Target IDs with given Target Type to the search criteria.*/
	public E setTargetIds(AddressType targetType, String ... targetIds){
		this.targetIds.put(targetType,  new ArrayList<String>(Arrays.asList(targetIds)));
		return (E)this;
	}
	
	/** Gets Target IDs with given Target Type from the search criteria.*/
	public String[] getTargetIds(AddressType targetType){
		ArrayList<String> ids = targetIds.get(targetType);
		return ids==null?null:ids.toArray(new String[ids.size()]);
	}
	
	
	protected BaseFindMessageCommand(GalnofenInternal galnofen, Class<C> callbackClass) {
		super(galnofen, callbackClass);
	}

	@Override
	public E setCallback(C callback) {
		return (E)super.setCallback(callback);
	}

	@Override
	public C getCallback() {
		return super.getCallback();
	}
	
	/**
	 * Grouping is applied on the first execute() that has a group descriptor. On later execute()
	 * calls of the same command it is skipped.
	 */
	private boolean distinctConversationSet = false;
	@Override
	public Void execute() {
		try{
			// Validation and the readiness check come first. Their failures then go through the
			// catch and reach the callback.
			validate();
			GalnofenUtil.assertGalnofenReadyAndAuthorized();

			// A new query is built on each execute(), so criteria changed between runs take
			// effect.
			MessageQuery query = new MessageQuery(getMessageType());
			setupQuery(query);
			if (messageIds.size() > 0){
				// The id column is qualified with the table name.
				query.andFilter(new MessageQuery.Predicate(BaseMessagingHandler.MESSAGE_TABLE + ".id", messageIds, "in"));
			}
			if (startDate != null){
				// Dates are compared with createTs as epoch milliseconds. Both bounds are
				// inclusive.
				query.andFilter("createTs", startDate.getTime(), ">=" );
			}
			if (endDate != null){
				query.andFilter("createTs", endDate.getTime(), "<=" );
			}
			if (sortDescriptor != null){
				String sortField = "";
				switch(sortDescriptor.getField()){
					case CreationDate: sortField = "createTs";break;
				}
				// The order falls back to ASC.
				String sortOrder = "ASC";
				switch(sortDescriptor.getOrder()){
					case Ascending: sortOrder = "ASC"; break;
					case Descending: sortOrder = "DESC"; break;
				}
				query.order(sortField, sortOrder);
			}
			if (groupDescriptor != null && !distinctConversationSet){
				switch(groupDescriptor.getField()){
					// Each grouping adds its group column and one extra field. Conversation
					// selects max(createTs) instead of its column.
					case Conversation: query.groups("conv"); query.fields("max(createTs)"); break;
					case SourceType: query.groups("srcTy"); query.fields("srcTy"); break;
					case TargetType: query.groups("tgtTy"); query.fields("tgtTy"); break;
				}
				distinctConversationSet = true;
			}
			if (sourceTypes.size() > 0){
				// All source-type predicates are passed together in a single andOrFilter call
				// under "custom". For example, Member and Channel give srcTy = "m" and srcTy =
				// "c".
				MessageQuery.Predicate[] predicates = new MessageQuery.Predicate[sourceTypes.size()];
				for (int i = 0; i < sourceTypes.size(); i++){
					predicates[i] = new MessageQuery.Predicate("srcTy",AddressTypeUtil.type2Name(sourceTypes.get(i)), "=");
				}
				query.andOrFilter("custom", predicates);
			}
			if (targetTypes.size() > 0){
				MessageQuery.Predicate[] predicates = new MessageQuery.Predicate[targetTypes.size()];
				for (int i = 0; i < targetTypes.size(); i++){
					predicates[i] = new MessageQuery.Predicate("tgtTy", AddressTypeUtil.type2Name(targetTypes.get(i)), "=");
				}						
				query.andOrFilter("custom", predicates);
			}
			// Each id adds its own andOrFilter call that pairs a type with an id. For example,
			// Member ids "a" and "b" add (srcTy = "m", srcId = "a") and (srcTy = "m", srcId =
			// "b").
			for (Map.Entry<AddressType,ArrayList<String>> sid: sourceIds.entrySet()) {	
				AddressType sourceType = sid.getKey();
				for (String sourceId:sid.getValue()){
					query.andOrFilter("custom", new MessageQuery.Predicate("srcTy", AddressTypeUtil.type2Name(sourceType), "=")
					, new MessageQuery.Predicate("srcId", sourceId, "="));
				}
			}
			for (Map.Entry<AddressType,ArrayList<String>> tid: targetIds.entrySet()){
				AddressType targetType = tid.getKey();
				for (String targetId:tid.getValue()){
					query.andOrFilter("custom", new MessageQuery.Predicate("tgtTy", AddressTypeUtil.type2Name(targetType), "=")
					, new MessageQuery.Predicate("tgtId", targetId, "="));
				}
			}
			if (offset != 0){
				query.offset(offset);
			}
			query.limit(limit);
			MessagingModule module = GalnofenInternal.getInstance().getModule(MessagingModule.class);
			// The command is marked as run just before the query is handed to the manager.
			executed();
			module.getManager().query(query, getInferredCallback());

		}catch(Exception ex){
			// On failure the manager receives a query that carries the exception, so the caller
			// learns of it through the same callback. If that report also throws, the error is
			// only logged.
			LOGGER.e("Failed to Execute MessageQueryBuilder: " + ex.toString());
			try {
				GalnofenInternal.getInstance().getModule(MessagingModule.class).getManager()
						.query(new MessageQuery(getMessageType(), ex), getInferredCallback());
			} catch (Exception notReported) {
				LOGGER.e("Failed to report the find error: " + notReported.toString());
			}
		}
		// Always returns null. Results and errors arrive only through the callback.
		return null;
	}

	protected abstract String getMessageType();
	
	/**
	 * Selects the msg field from the message table.
	 */
	protected void setupQuery(MessageQuery query) {
			query.entities(BaseMessagingHandler.MESSAGE_TABLE);
			query.fields("msg");
			// The type "unknown" skips the ty filter, so messages of every type match.
			if (!getMessageType().equals("unknown")){
				query.andFilter("ty", getMessageType(), "=");
			}
	}
}
