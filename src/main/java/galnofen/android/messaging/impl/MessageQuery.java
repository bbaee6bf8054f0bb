/*
 * Collects the parts of a message lookup through chainable calls and renders them as one SELECT
 * with ? placeholders. Plain filters are ANDed; each named or-group adds one parenthesized
 * condition that holds when any of its alternatives does. toSql appends the bound values to the
 * caller's list in the same pass that writes their placeholders, so both stay in the same order. A
 * filter with a null value or an unknown operator is still kept, but it records the first such
 * error, which getException exposes; the second constructor starts with an error already set.
 */
package galnofen.android.messaging.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import galnofen.android.CallbackContext;
import galnofen.android.impl.ExceptionManager;
import galnofen.android.messaging.MessageException;

/**
 * A query over the stored messages: the filters, grouping, order and page of a find command,
 * turned into one SQL statement.
 */
public class MessageQuery {

    /**
     * Matched with equals, so case counts: LIKE and in pass, while like or IN are rejected.
     */
    private static final List<String> OPERATORS = Arrays.asList("=", "!=", "<", "<=", ">", ">=", "in", "LIKE", "NOT LIKE");

    private final String messageType;
    private final CallbackContext callbackContext = new CallbackContext();
    private final ArrayList<String> entities = new ArrayList<String>();
    private final ArrayList<String> fields = new ArrayList<String>();
    private final ArrayList<String> groups = new ArrayList<String>();
    private final ArrayList<Predicate> filters = new ArrayList<Predicate>();
    private final LinkedHashMap<String, ArrayList<Predicate[]>> orFilters = new LinkedHashMap<String, ArrayList<Predicate[]>>();
    private String order;
    private int offset = 0;
    /**
     * Both are always written into the SQL; without a limit call, a query returns at most 100
     * rows, starting at row 0.
     */
    private int limit = 100;
    private MessagingEventContext messagingEventContext;
    /**
     * Only the first error is kept: check skips once this is set, and toSql does not consult it.
     */
    private MessageException exception;

    public MessageQuery(String messageType) {
        this.messageType = messageType;
    }

    /**
     * A query that is not run: it reports the error that kept its find command from running.
     */
    public MessageQuery(String messageType, Exception exception) {
        this(messageType);
        this.exception = ExceptionManager.newException(MessageException.class, exception);
    }

    public String getMessageType() {
        return messageType;
    }

    public CallbackContext getCallbackContext() {
        return callbackContext;
    }

    public MessagingEventContext getMessageEventContext() {
        return messagingEventContext;
    }

    public void setMessageEventContext(MessagingEventContext messagingEventContext) {
        this.messagingEventContext = messagingEventContext;
    }

    /**
     * @return the error that keeps the query from being run, or null
     */
    public MessageException getException() {
        return exception;
    }

    public MessageQuery entities(String entity) {
        entities.add(entity);
        return this;
    }

    public MessageQuery fields(String field) {
        fields.add(field);
        return this;
    }

    public MessageQuery groups(String group) {
        groups.add(group);
        return this;
    }

    public MessageQuery order(String field, String direction) {
        // Replaces any earlier order, so a query sorts by one field; any direction other than DESC
        // in any case, null included, sorts ascending.
        order = field + ("DESC".equalsIgnoreCase(direction) ? " DESC" : " ASC");
        return this;
    }

    public MessageQuery offset(int offset) {
        this.offset = offset;
        return this;
    }

    public MessageQuery limit(int limit) {
        this.limit = limit;
        return this;
    }

    public MessageQuery andFilter(String field, Object value, String operator) {
        return andFilter(new Predicate(field, value, operator));
    }

    public MessageQuery andFilter(Predicate predicate) {
        // The predicate is added even when check records an error for it.
        check(predicate);
        filters.add(predicate);
        return this;
    }

    /**
     * Adds one alternative to the named group: the query keeps the rows matching any alternative of
     * each group. Within an alternative, predicates on one field match any of their values and
     * predicates on different fields must all match.
     */
    public MessageQuery andOrFilter(String groupName, Predicate... predicates) {
        for (Predicate predicate : predicates) {
            check(predicate);
        }
        // Alternatives under one group name accumulate across calls. Different group names are
        // ANDed in the order they were first used, which LinkedHashMap keeps.
        ArrayList<Predicate[]> alternatives = orFilters.get(groupName);
        if (alternatives == null) {
            alternatives = new ArrayList<Predicate[]>();
            orFilters.put(groupName, alternatives);
        }
        alternatives.add(predicates);
        return this;
    }

    private void check(Predicate predicate) {
        // A null value or an operator outside OPERATORS fails; a collection value passes and is
        // expanded later by Predicate.toSql.
        if (exception == null && (predicate.value == null || !OPERATORS.contains(predicate.operator))) {
            exception = ExceptionManager.newException(MessageException.class,
                    "Unsupported filter " + predicate.field + " " + predicate.operator + " " + predicate.value);
        }
    }

    /**
     * @param args receives the values bound to the statement's parameters
     * @return the SELECT statement
     */
    public String toSql(List<String> args) {
        StringBuilder sql = new StringBuilder("SELECT ");
        // Example: fields msg, entities T, andFilter(ty, chat, =) and andOrFilter(g, srcId=a,
        // srcId=b, tgtId=c) give SELECT msg FROM T WHERE ty = ? AND (((srcId = ? OR srcId = ?) AND
        // (tgtId = ?))) LIMIT 100 OFFSET 0, with args chat, a, b, c.
        sql.append(join(fields, ", ")).append(" FROM ").append(join(entities, ", "));
        ArrayList<String> conditions = new ArrayList<String>();
        for (Predicate predicate : filters) {
            conditions.add(predicate.toSql(args));
        }
        for (ArrayList<Predicate[]> alternatives : orFilters.values()) {
            ArrayList<String> alternativesSql = new ArrayList<String>();
            for (Predicate[] predicates : alternatives) {
                alternativesSql.add(alternativeToSql(predicates, args));
            }
            conditions.add("(" + join(alternativesSql, " OR ") + ")");
        }
        if (!conditions.isEmpty()) {
            sql.append(" WHERE ").append(join(conditions, " AND "));
        }
        if (!groups.isEmpty()) {
            sql.append(" GROUP BY ").append(join(groups, ", "));
        }
        if (order != null) {
            sql.append(" ORDER BY ").append(order);
        }
        sql.append(" LIMIT ").append(limit).append(" OFFSET ").append(offset);
        return sql.toString();
    }

    private static String alternativeToSql(Predicate[] predicates, List<String> args) {
        LinkedHashMap<String, ArrayList<String>> byField = new LinkedHashMap<String, ArrayList<String>>();
        for (Predicate predicate : predicates) {
            ArrayList<String> sameField = byField.get(predicate.field);
            if (sameField == null) {
                sameField = new ArrayList<String>();
                byField.put(predicate.field, sameField);
            }
            sameField.add(predicate.toSql(args));
        }
        ArrayList<String> conditions = new ArrayList<String>();
        for (Map.Entry<String, ArrayList<String>> entry : byField.entrySet()) {
            conditions.add("(" + join(entry.getValue(), " OR ") + ")");
        }
        return "(" + join(conditions, " AND ") + ")";
    }

    /**
     * An empty part adds nothing while the builder is still empty, so leading empty parts produce
     * no separator.
     */
    private static String join(Collection<String> parts, String separator) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (sb.length() > 0) {
                sb.append(separator);
            }
            sb.append(part);
        }
        return sb.toString();
    }

    public static class Predicate {

        private final String field;
        private final Object value;
        private final String operator;

        public Predicate(String field, Object value, String operator) {
            this.field = field;
            this.value = value;
            this.operator = operator;
        }

        /**
         * Example: field id, operator in and value [x, y] give id in (?, ?) and append x and y to
         * args. A single value gives one ? and is bound through String.valueOf, so the number 5
         * binds as the text 5.
         */
        private String toSql(List<String> args) {
            if (value instanceof Collection) {
                ArrayList<String> marks = new ArrayList<String>();
                for (Object item : (Collection<?>) value) {
                    marks.add("?");
                    args.add(String.valueOf(item));
                }
                return field + " " + operator + " (" + join(marks, ", ") + ")";
            }
            args.add(String.valueOf(value));
            return field + " " + operator + " ?";
        }
    }
}
