/*
 * Holds a room's actor table, indexed by actor number, which is built from a join reply Command
 * and then updated by applyEvent from incoming event tables. Names, states and skills sit in three
 * parallel arrays. setActor keeps them equally long, growing all three together when a higher
 * number arrives. The send methods build Commands for the room's url and id and add them to the
 * shared MessageKeys.pendingCommands vector instead of sending them directly.
 */
import java.util.Hashtable;

public final class ActorRoster {
	public int actorCount;
	public String[] names;
	public int[] actorStates;
	public int[] actorSkills;
	private Connection room;
	public String username;
	public static final Integer DEFAULT_SKILL = new Integer(15);

	public ActorRoster(Command command, Connection room) {
		username = (String) command.getParam(MessageKeys.USERNAME);
		this.room = room;
		((Integer) command.getParam(MessageKeys.SERVER_VERSION)).intValue();
		actorCount = ((Integer) command.getParam(MessageKeys.ACTOR_COUNT))
				.intValue();
		// A negative count is clamped to zero, so each array below has length at least one.
		if (actorCount < 0) {
			actorCount = 0;
		}
		// Sized count + 1 so that actor numbers 1 to actorCount index directly; findIndex never
		// looks at slot 0.
		names = new String[actorCount + 1];
		actorStates = new int[actorCount + 1];
		actorSkills = new int[actorCount + 1];
		((Integer) command.getParam(MessageKeys.FLAGS)).intValue();
		String[] actorData = (String[]) command.getParam(MessageKeys.ACTOR_LIST);
		// The list is flat, four strings per actor (number, name, state, skill), and the i + 3
		// bound drops a trailing group of fewer than four. A non-numeric field makes
		// Integer.valueOf throw NumberFormatException.
		for (int i = 0; i + 3 < actorData.length; i += 4) {
			int actorNr = Integer.valueOf(actorData[i]).intValue();
			String actorName = actorData[i + 1];
			int state = Integer.valueOf(actorData[i + 2]).intValue();
			int skill = Integer.valueOf(actorData[i + 3]).intValue();
			setActor(actorNr, actorName, state, skill);
		}
		// Records the poll frequency in force at join time; a later event 53 changes only
		// pollFrequency, not this copy.
		MessageKeys.defaultPollFrequency = MessageKeys.pollFrequency;
	}

	/**
	 * Negative numbers are ignored and an existing entry is overwritten. A number past the end
	 * grows each array to exactly actorNr + 1 and copies the old entries. For example, length 5
	 * and actorNr 8 give length 9, with slots 5 to 7 left null or 0.
	 */
	public final void setActor(int actorNr, String name, int state, int skill) {
		if (actorNr < 0) {
			return;
		}
		if (actorNr >= names.length) {
			String[] names2 = new String[actorNr + 1];
			System.arraycopy(names, 0, names2, 0, names.length);
			names = names2;
			int[] actorStates2 = new int[actorNr + 1];
			System.arraycopy(actorStates, 0, actorStates2, 0,
					actorStates.length);
			actorStates = actorStates2;
			int[] actorSkills2 = new int[actorNr + 1];
			System.arraycopy(actorSkills, 0, actorSkills2, 0,
					actorSkills.length);
			actorSkills = actorSkills2;
		}
		names[actorNr] = name;
		actorStates[actorNr] = state;
		actorSkills[actorNr] = skill;
	}

	public final String getName(int actorNr) {
		// Checks against actorStates, which setActor keeps the same length as names. Out of range
		// returns null, and so does a slot that was never set.
		if (actorNr >= 0 && actorNr < actorStates.length) {
			return names[actorNr];
		}
		return null;
	}

	/**
	 * Case-insensitive linear search from index 1 that returns the lowest matching number, so with
	 * duplicate names the first one wins; returns -1 if there is no match. A null argument throws.
	 */
	public final int findIndex(String name) {
		name = name.toLowerCase();
		for (int i = 1; i < names.length; i++) {
			if (names[i] != null && name.equals(names[i].toLowerCase())) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Types 0, 1 and 2 set an in-range actor's state to 1, 2 or 3, and ignore numbers out of
	 * range. Type 5 adds or replaces an actor with state 1. Type 53 copies each poll setting into
	 * MessageKeys, skipping any negative value. Each key read must hold an Integer, or the cast or
	 * unboxing throws.
	 */
	public final void applyEvent(int eventType, Hashtable event) {
		int freq, idle, mult;
		switch (eventType) {
		case 5:
			int actorNr5 = ((Integer) event.get("ActorNr")).intValue();
			String name = (String) event.get("Username");
			int state = 1;
			int skill = ((Integer) event.get("Skill")).intValue();
			setActor(actorNr5, name, state, skill);
			break;
		case 0:
			int actorNr0 = ((Integer) event.get("ActorNr")).intValue();
			if (actorNr0 >= 0 && actorNr0 < actorStates.length) {
				actorStates[actorNr0] = 1;
			}
			break;
		case 1:
			int actorNr1 = ((Integer) event.get("ActorNr")).intValue();
			if (actorNr1 >= 0 && actorNr1 < actorStates.length) {
				actorStates[actorNr1] = 2;
			}
			break;
		case 2:
			int actorNr2 = ((Integer) event.get("ActorNr")).intValue();
			if (actorNr2 >= 0 && actorNr2 < actorStates.length) {
				actorStates[actorNr2] = 3;
			}
			break;
		case 3:
			break;
		case 53:
			if ((freq = ((Integer) event.get("PollFreq")).intValue()) >= 0) {
				MessageKeys.pollFrequency = freq;
			}
			if ((idle = ((Integer) event.get("PollIdle")).intValue()) >= 0) {
				MessageKeys.pollIdle = idle;
			}
			if ((mult = ((Integer) event.get("PollMult")).intValue()) >= 0) {
				MessageKeys.pollMultiplier = mult;
			}
			break;
		case 4:
			break;
		}
	}

	/**
	 * Only queues the command; every queued command carries the username captured in the
	 * constructor.
	 */
	public final void sendReady() {
		Command command = new Command(room.url, room.roomId,
				Protocol.READY);
		command.setParam(MessageKeys.USERNAME, username);
		MessageKeys.pendingCommands.addElement(command);
	}

	public final void sendStart() {
		Command command = new Command(room.url, room.roomId,
				Protocol.START);
		command.setParam(MessageKeys.USERNAME, username);
		MessageKeys.pendingCommands.addElement(command);
	}

	public final void sendMove(Object moveData) {
		Command command = new Command(room.url, room.roomId,
				Protocol.MOVE);
		command.setParam(MessageKeys.USERNAME, username);
		command.setParam(MessageKeys.MOVE_DATA, moveData);
		MessageKeys.pendingCommands.addElement(command);
	}

	public final void sendChat(String text) {
		Command command = new Command(room.url, room.roomId,
				Protocol.CHAT);
		command.setParam(MessageKeys.USERNAME, username);
		command.setParam(MessageKeys.CHAT_TEXT, text);
		MessageKeys.pendingCommands.addElement(command);
	}
}
