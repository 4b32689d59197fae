/*
 * Exercises the JSON extension through its numbered actions, conditions and expressions on a live
 * frame. Action 0 loads text and makes the root the current node. Actions 1 and 2 step into a
 * member or an array element, 3 goes up, 4 returns to the root, 6 and 7 set and follow a named
 * bookmark, and 8 loops over the current node. Conditions read the current node, a member by name
 * or an element by index, each set in the same type order: string, integer, float, object, array,
 * boolean, null. Errors are counted through condition 0, whose event only fires at the next frame
 * loop.
 */
package Extensions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import Conditions.CCndExtension;

import Objects.CExtension;

import RunLoop.CRun;

import com.quadeno.app.Main;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CRunJSON_ObjectTest {
    /**
     * Holds nine root members and an eight-element array that mixes every JSON type; big is 2 to
     * the 53rd plus one, a value a double cannot hold exactly.
     */
    private static final String DOC = "{\"name\":\"Quadeno\",\"level\":3,\"big\":9007199254740993,\"ratio\":0.5,"
            + "\"on\":true,\"off\":false,\"none\":null,\"player\":{\"x\":10,\"tags\":[\"a\",\"b\"]},"
            + "\"scores\":[1,2.5,\"three\",true,null,{\"k\":1},[7],false]}";
    private static final String ARRAY = "[{\"id\":1,\"name\":\"a\"},{\"id\":2,\"name\":\"b\"}]";

    private CRun frame;
    private CExtension json;
    private int errors;

    @Before
    public void start() {
        frame = Robolectric.setupActivity(Main.class).app.run;
        json = frame.createObject(new CRunJSON_Object(), 0, 0, 0, new byte[0]);
        // Condition 0 is the error event; errors counts how often it fires.
        frame.addEvent(json, 0, () -> errors++);
    }

    private boolean holds(int num, Object... params) {
        // Conditions get their parameters through a CCndExtension built here rather than through
        // an event.
        return json.ext.condition(num, new CCndExtension(params));
    }

    private void nextLoop() {
        // One frame period is enough for an error queued by an action to raise its event.
        ShadowLooper.idleMainLooper(CRun.FRAME_MS, TimeUnit.MILLISECONDS);
    }

    private String str(int num, Object... params) {
        return json.expression(num, params).getString();
    }

    private int num(int num, Object... params) {
        return json.expression(num, params).getInt();
    }

    @Test
    public void loadsObjectsAndArraysAtTheirRoot() {
        json.action(0, DOC, 0);
        assertTrue(holds(4));
        // Expression 6 is the current node's size, here the nine members of DOC.
        assertEquals(9, num(6));

        json.action(0, ARRAY, 0);
        assertTrue(holds(5));
        assertFalse(holds(4));
        assertEquals(2, num(6));
    }

    @Test
    public void malformedFirstDocumentRaisesOnErrorWithTheParsersMessage() {
        json.action(0, "{\"a\":", 0);
        nextLoop();

        assertEquals(1, errors);
        // Expression 0 holds the parser's message text.
        assertFalse(str(0).isEmpty());
    }

    @Test
    public void malformedDocumentKeepsThePreviousOne() {
        json.action(0, DOC, 0);
        json.action(0, "[1,", 0);
        nextLoop();

        assertEquals(1, errors);
        // The failed load leaves DOC as the current document.
        assertEquals("Quadeno", str(8, "name"));
    }

    @Test
    public void walksDownAndBackUp() {
        json.action(0, DOC, 0);
        json.action(1, "player");
        assertEquals(10, num(9, "x"));
        json.action(1, "tags");
        assertTrue(holds(5));
        // Index 1 of tags selects "b".
        json.action(2, 1);
        assertEquals("b", str(1));

        // One step up from the element lands on player, not tags, as the x lookup shows. The next
        // step lands on the root, and a further step at the root stays there.
        json.action(3);
        assertEquals(10, num(9, "x"));
        json.action(3);
        assertEquals(9, num(6));
        json.action(3);
        assertEquals(9, num(6));

        json.action(1, "player");
        json.action(1, "tags");
        // Action 4 jumps straight to the root from any depth.
        json.action(4);
        assertEquals(9, num(6));
        assertEquals(0, errors);
    }

    @Test
    public void goingUpToAnArrayKeepsIt() {
        json.action(0, "[{\"a\":1}]", 0);
        json.action(2, 0);
        assertEquals(1, num(9, "a"));

        // Here one step up from the element lands on the root array itself.
        json.action(3);

        assertTrue(holds(5));
        assertEquals(1, num(6));
    }

    @Test
    public void bookmarksReturnToTheMarkedNode() {
        json.action(0, DOC, 0);
        json.action(1, "player");
        json.action(6, "p");
        json.action(4);
        assertEquals(9, num(6));

        json.action(7, "p");
        assertEquals(10, num(9, "x"));
        // An unknown bookmark leaves the current node unchanged.
        json.action(7, "unknown");
        assertEquals(10, num(9, "x"));

        json.action(1, "tags");
        json.action(7, "p");
        assertEquals(10, num(9, "x"));
        json.action(1, "tags");
        json.action(7, "p");
        assertEquals(10, num(9, "x"));
    }

    @Test
    public void missingNameOrIndexRaisesOnErrorAndStaysPut() {
        json.action(0, DOC, 0);
        json.action(1, "player");
        // A missing name queues an error for the next loop, and the node stays at player.
        json.action(1, "nothing");
        nextLoop();
        assertEquals(1, errors);
        assertEquals(10, num(9, "x"));

        json.action(1, "tags");
        // tags has two elements, so index 2 is out of range.
        json.action(2, 2);
        nextLoop();
        assertEquals(2, errors);
        assertEquals(2, num(6));
    }

    @Test
    public void readsTheCurrentNode() {
        json.action(0, DOC, 0);
        json.action(1, "name");
        assertEquals("Quadeno", str(1));
        json.action(4);
        json.action(1, "level");
        assertEquals(3, num(2));
        // Expression 3 gives the integer as text and expression 5 gives it as a double's text, so
        // 3 reads "3.0".
        assertEquals("3", str(3));
        assertEquals("3.0", str(5));
        json.action(4);
        json.action(1, "big");
        // Reading as text keeps every digit of big, which a double would round to 2 to the 53rd.
        assertEquals("9007199254740993", str(3));
        json.action(4);
        json.action(1, "ratio");
        assertEquals(0.5, json.expression(4).getDouble(), 0);
        assertEquals("0.5", str(5));
        json.action(4);
        json.action(1, "on");
        // Expression 7 gives a boolean as 1 or 0.
        assertEquals(1, num(7));
    }

    @Test
    public void readsMembersByName() {
        json.action(0, DOC, 0);

        assertEquals("Quadeno", str(8, "name"));
        assertEquals(3, num(9, "level"));
        assertEquals("9007199254740993", str(10, "big"));
        assertEquals(0.5, json.expression(11, "ratio").getDouble(), 0);
        assertEquals("0.5", str(12, "ratio"));
        assertEquals(1, num(14, "on"));
        assertEquals(0, num(14, "off"));
        // Expression 13 is a member's size: two members in player, eight elements in scores.
        assertEquals(2, num(13, "player"));
        assertEquals(8, num(13, "scores"));
    }

    @Test
    public void readsArrayElementsByIndex() {
        json.action(0, DOC, 0);
        json.action(1, "scores");

        assertEquals("three", str(15, 2));
        assertEquals(1, num(16, 0));
        assertEquals("1", str(17, 0));
        assertEquals(2.5, json.expression(18, 1).getDouble(), 0);
        assertEquals("2.5", str(19, 1));
        // Expression 20 counts one for the one-member object at index 5 and for the one-element
        // array at index 6; expression 21 gives true as 1.
        assertEquals(1, num(20, 5));
        assertEquals(1, num(20, 6));
        assertEquals(1, num(21, 3));
    }

    @Test
    public void asksTheCurrentNodesTypeAndTruth() {
        json.action(0, DOC, 0);
        String[] names = {"name", "level", "ratio", "player", "scores", "on", "none"};
        // The names run in type order, so the i-th name should satisfy only condition i + 1 of
        // conditions 1 to 7; action 4 first returns to the root each time.
        for (int i = 0; i < names.length; i++) {
            json.action(4);
            json.action(1, names[i]);
            for (int cnd = 1; cnd <= 7; cnd++)
                assertEquals(names[i] + " " + cnd, cnd == i + 1, holds(cnd));
        }
        // Condition 8 holds only on a true boolean, and the last node visited, none, is null.
        assertFalse(holds(8));
        json.action(4);
        json.action(1, "on");
        assertTrue(holds(8));
    }

    @Test
    public void asksMembersTypesAndTruth() {
        json.action(0, DOC, 0);
        String[] names = {"name", "level", "ratio", "player", "scores", "on", "none"};
        for (int i = 0; i < names.length; i++)
            for (int cnd = 10; cnd <= 16; cnd++)
                assertEquals(names[i] + " " + cnd, cnd == i + 10, holds(cnd, names[i]));
        // Condition 9 tests presence, so a member holding null counts. Condition 17 needs the
        // value true, not just a non-zero number.
        assertTrue(holds(9, "none"));
        assertFalse(holds(9, "missing"));
        assertTrue(holds(17, "on"));
        assertFalse(holds(17, "off"));
        assertFalse(holds(17, "level"));
    }

    @Test
    public void asksArrayElementsTypesAndTruth() {
        json.action(0, DOC, 0);
        json.action(1, "scores");
        // The indexes are listed in the type order of scores' elements, to match conditions 18 to
        // 24.
        int[] indexes = {2, 0, 1, 5, 6, 3, 4};
        for (int i = 0; i < indexes.length; i++)
            for (int cnd = 18; cnd <= 24; cnd++)
                assertEquals(indexes[i] + " " + cnd, cnd == i + 18, holds(cnd, indexes[i]));
        assertTrue(holds(25, 3));
        // Index 7 holds false and index 0 holds the number 1, so neither counts as true.
        assertFalse(holds(25, 7));
        assertFalse(holds(25, 0));
    }

    @Test
    public void loopsOverAnObjectsMembers() {
        json.action(0, DOC, 0);
        json.action(1, "player");
        List<String> steps = new ArrayList<>();
        // Condition 26 fires once per member for the loop named by its parameter. During each
        // step, expression 22 gives the loop name and 23 its 1-based index. The current node is
        // the member's value, and a missing member reads as empty text.
        frame.addEvent(json, 26, () -> steps.add(str(22) + " " + num(23) + " " + str(1) + str(8, "nope")), "members");
        frame.addEvent(json, 26, () -> steps.add("other"), "other");

        // Only the event whose name matches runs, so other never appears.
        json.action(8, "members");

        assertEquals("[members 1 10, members 2 [\"a\",\"b\"]]", steps.toString());
        // After the loop, the name and index reset and the current node is player again.
        assertEquals("", str(22));
        assertEquals(0, num(23));
        assertTrue(holds(4));
        json.action(1, "x");
        assertEquals(10, num(2));
    }

    @Test
    public void loopsOverAnArrayOfObjects() {
        json.action(0, ARRAY, 0);
        List<String> steps = new ArrayList<>();
        frame.addEvent(json, 26, () -> steps.add(num(23) + ":" + str(8, "name") + ":" + num(9, "id")), "rows");

        json.action(8, "rows");

        assertEquals("[1:a:1, 2:b:2]", steps.toString());
        // Loading a new document after a loop works as usual.
        json.action(0, "{\"k\":\"v\"}", 0);
        json.action(1, "k");
        assertEquals("v", str(1));
    }
}
