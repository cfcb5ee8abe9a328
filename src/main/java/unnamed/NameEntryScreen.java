/*
 * Shows an LCDUI form asking for a name to go with a score. On a valid save it records the score
 * for a slot through the owner, sends a message, and returns the display to the owner canvas. The
 * owner is cast to AppContext for localized labels, scoring and messaging, so it must be one or a
 * ClassCastException follows. The form appears as soon as the constructor runs, and show brings it
 * back later.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class NameEntryScreen implements CommandListener
{
	private AppCanvas owner;
	
	private Form form;
	
	private TextField nameField;
	
	private Command saveCommand;
	
	private Command backCommand;
	
	private byte slot = -1;
	
	private int score = 0;

	private String prompt = null;
	
	private AppMidlet midlet;
	
	public NameEntryScreen(AppCanvas owner, AppMidlet midlet, byte slot, int score)
	{
		this.owner = owner;

		this.form = new Form("");
		// Names are limited to 5 characters of any kind.
		this.nameField = new TextField("Name",null,5,TextField.ANY);
		this.saveCommand = new Command(((AppContext) this.owner).getLocalizedText("SONC"), Command.OK, 0);	
    	this.backCommand = new Command(((AppContext) this.owner).getLocalizedText("SONR"), Command.BACK, 0); 
    	this.prompt = ((AppContext) this.owner).getLocalizedText("NEM");

		this.form.append(nameField);
		this.form.addCommand(backCommand);
		this.form.addCommand(saveCommand);
		this.form.setCommandListener(this);

		this.form.append(prompt);
		
		this.slot = slot;
		this.score = score;
		this.midlet = midlet;
		Display.getDisplay(midlet).setCurrent(this.form);
	}
	
	public final void commandAction(Command command, Displayable display)
	{
		// Cleared on every command, whichever button was pressed.
		AppContext.notifyPending = false;
		// back
		if (command.getCommandType() == Command.BACK)
		{
			// Back only empties the field; the form stays on screen.
			nameField.setString("");
			return;
		}
		else
		if (command.getCommandType() == Command.OK)
		{
			// Rejects a blank name, the word null in any letter case, and any name that still has
			// a space after trimming; in each case the form simply stays up.
			if (nameField.getString().trim().equals("") ||
					nameField.getString().trim().toLowerCase().equals("null") ||
					nameField.getString().trim().indexOf(" ") >= 0) // empty/reserved/invalid name
			{
				return;
			}
			
			// save the name for the selected slot
			((AppContext) this.owner).insertScore(nameField.getString().trim(), score, slot);
			
			// Slot 2 sends a different payload from every other slot.
			if (slot == 2)
			{				
				((AppContext) this.owner).sendMessage(new Message(2, "cup", "sth".getBytes(), null));
			}
			else	
			{
				((AppContext) this.owner).sendMessage(new Message(2, "cup", "slh".getBytes(), null));
			}
			
			Display.getDisplay(midlet).setCurrent(owner);
		}
	}
	
	public final void show()
	{
		Display.getDisplay(midlet).setCurrent(this.form);
	}
	
}
