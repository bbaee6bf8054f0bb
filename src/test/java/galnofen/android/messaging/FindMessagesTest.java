/*
 * Checks the filters of stored-message queries. Three install chats spaced a few milliseconds
 * apart, one alert and one lobby chat are sent from the server and synced. The test then runs
 * ChatMessages.find with ids, target types, a date range, sorting, grouping and target ids. Each
 * query goes through chats(), which reads the call count before executing and then takes the next
 * onFindChatMessages result from the shared recorder. find is overridden so that the base class's
 * waits read from the same recorder.
 */
package galnofen.android.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FindMessagesTest extends MessagingTest {

    /**
     * The reaction is null, so calls are only recorded; all helpers read results by position from
     * this one recorder.
     */
    private final Recorder recorder = new Recorder(null, FindChatMessagesCallback.class, FindMessagesCallback.class);

    @Test
    public void storedMessagesAreFoundByTypeIdsDatesAddressSortAndGroup() throws Exception {
        server.subscribe(installId, "lobby");
        List<JSONObject> chats = new ArrayList<JSONObject>();
        for (int i = 0; i < 3; i++) {
            chats.add(server.sendToInstall(installId, "i", text("chat " + i)));
            // The pause keeps the chats apart in time, so the date-range and creation-date sort
            // assertions have distinct values to work on.
            Thread.sleep(5);
        }
        server.sendToInstall(installId, "t", text("alert"));
        server.sendToChannel("lobby", "i", text("lobby chat"));
        sync();
        // The sync is asynchronous; five means all three chats, the alert and the lobby chat are
        // stored locally.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return find(Messages.find()).size() == 5;
            }
        });

        // Four chats: the three install chats plus the lobby chat; the alert has another type and
        // is left out.
        assertEquals(4, chats(ChatMessages.find()).size());
        List<ChatMessage> byIds = chats(ChatMessages.find().setMessageIds(chats.get(0).getString("id"), chats.get(2).getString("id")));
        assertEquals(2, byIds.size());
        // The range runs from chat 1's creation time to chat 2's and yields two messages, so by
        // this assertion both ends are included.
        List<ChatMessage> fromSecond = chats(ChatMessages.find().setTargetTypes(AddressType.InstallInstance)
                .setStartDate(new Date(chats.get(1).getLong("creats"))).setEndDate(new Date(chats.get(2).getLong("creats"))));
        assertEquals(2, fromSecond.size());
        // Restricting to install targets drops the lobby chat, so descending order gives chat 2
        // first and chat 0 third.
        List<ChatMessage> newestFirst = chats(ChatMessages.find().setTargetTypes(AddressType.InstallInstance)
                .setSortBy(new SortDescriptor(SortDescriptor.Field.CreationDate, SortDescriptor.Order.Descending)));
        assertEquals("chat 2", newestFirst.get(0).getText());
        assertEquals("chat 0", newestFirst.get(2).getText());
        // Grouping by conversation leaves one message per conversation, by these assertions the
        // latest: chat 2 for the install, then the lobby chat, which was sent after it.
        List<ChatMessage> byConversation = chats(ChatMessages.find().setGroupBy(new GroupDescriptor(GroupDescriptor.Field.Conversation))
                .setSortBy(new SortDescriptor(SortDescriptor.Field.CreationDate, SortDescriptor.Order.Ascending)));
        assertEquals(2, byConversation.size());
        assertEquals("chat 2", byConversation.get(0).getText());
        assertEquals("lobby chat", byConversation.get(1).getText());
        assertEquals(1, chats(ChatMessages.find().addTargetIds(AddressType.Channel, "lobby")).size());

        // a filter the query rejects
        assertNull(find(Messages.find().addSourceIds(AddressType.System, (String) null)));
        List<Object[]> finds = recorder.calls("onFindMessages");
        assertNotNull(finds.get(finds.size() - 1)[2]);

        // a command run twice: the second run answers with the error
        FindChatMessagesCommand twice = ChatMessages.find();
        chats(twice);
        // The count is read after the first run, so the call at index runs belongs to the second
        // execute.
        int runs = recorder.calls("onFindChatMessages").size();
        twice.execute();
        await(recorder, "onFindChatMessages", runs + 1);
        assertNotNull(recorder.calls("onFindChatMessages").get(runs)[2]);
    }

    /**
     * Reads the call count before executing, waits for one more call and returns that call's first
     * argument; with three earlier calls it waits for four and returns index 3.
     */
    private List<ChatMessage> chats(FindChatMessagesCommand command) throws Exception {
        int count = recorder.calls("onFindChatMessages").size();
        command.setCallback((FindChatMessagesCallback) recorder.callback).execute();
        await(recorder, "onFindChatMessages", count + 1);
        return recorder.<List<ChatMessage>>firsts("onFindChatMessages").get(count);
    }

    /**
     * The list size is read before execute, so the index it gives is the call this command will
     * produce.
     */
    @Override
    ArrayList<Message> find(FindMessagesCommand command) throws Exception {
        final List<Object[]> before = recorder.calls("onFindMessages");
        command.setCallback((FindMessagesCallback) recorder.callback).execute();
        await(recorder, "onFindMessages", before.size() + 1);
        return recorder.<ArrayList<Message>>firsts("onFindMessages").get(before.size());
    }
}
