/*
 * Edits the fields of the flights currently selected in JFlightlist.flightlist. It has a
 * single-flight mode that shows every field and a multi-flight mode that writes shared values to
 * all selected flights. SetData copies the model into the widgets, and SaveData copies the widgets
 * back, counting changes and reporting the total through JFlightDataContainer.AddChanges. The
 * panel is its own listener: focus loss, Enter, combo selections and date-picker changes run
 * SaveData, often followed by SetData, and then Main.Redraw. Its buttons restore single values or
 * recompute data such as OLC results, sites, start and landing, and the UTC offset.
 */
package zenvefen;

import zenvefen.olc.JOLC;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.swing.BoxLayout;
import javax.swing.GrayFilter;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import org.jdesktop.swingx.JXDatePicker;

public class JFlightEditorPanel  extends JPanel implements ItemListener,FocusListener,ActionListener,KeyListener,PropertyChangeListener {
	/**
	 * Prototype display value for the site, start-place, landing-site and GPS combo boxes, so
	 * their preferred width comes from this fixed string rather than from the longest entry they
	 * hold.
	 */
	String ComboboxDefaultString = "123456789123456789";

  /**
   * Fires for every bound property of the date picker, but only the "date" property is acted on:
   * the picked date is saved into the selected flight and the view redrawn. SetData and SaveData
   * detach this listener while they call setDate, so a refresh does not loop back into SaveData.
   */
  public void propertyChange(PropertyChangeEvent e) {
    if ("date".equals(e.getPropertyName()))
    {
    	SaveData();
    	Main.Redraw(false,false,false,true,true);
    }
  }
  
  
	public void keyTyped(KeyEvent e)
	{
	}

	public void keyPressed(KeyEvent e)
	{
	}

	/**
	 * Enter commits the field being edited. SaveData writes every widget into the model and
	 * SetData rewrites every widget from it, so derived fields such as local time and average
	 * speed show the new values at once.
	 */
	public void keyReleased(KeyEvent e)
	{
	  int key = e.getKeyCode();
	  if (key == KeyEvent.VK_ENTER)
	  {
		  // The comment area's caret is captured before SetData, which replaces the text and moves
		  // the caret to the start. It is put back at the end, so Enter in the comment keeps the
		  // cursor where it was instead of jumping to the top.
		  int cpos = 0;
		  if (e.getSource() == jTextArea_Comments) cpos = jTextArea_Comments.getCaretPosition();
		  SaveData();	
		  SetData();
	    // Only edits in these five time, vario and UTC fields recompute the selected flight's
	    // parameters through DetermineFlightParameters and reposition the map. Any other source
	    // gets a redraw with fewer flags set.
	    if ((jTextField_duration.equals(e.getComponent())) || (jTextField_Time.equals(e.getComponent())) || (jTextField_minvario.equals(e.getComponent())) || (jTextField_maxvario.equals(e.getComponent())) || (jTextField_UTC.equals(e.getComponent())))
	    {
	  	  JFlightlist.flightlist.GetSelected().DetermineFlightParameters();
	  	  Main.SetMapRepositioning();
	  	  Main.Redraw(false,true,true,true,true);
	    }
	    else
	  	  Main.Redraw(false,false,false,true,true);
	
	      // In single-line fields Enter moves focus on, like Tab. In the comment area Enter stays
	      // a line break, so focus stays and only the caret is restored.
	      KeyboardFocusManager kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
		    if (e.getSource() != jTextArea_Comments)
		    	kfm.focusNextComponent();
		    else
		    	jTextArea_Comments.setCaretPosition(cpos);
	  }             
	}

  /**
   * Dispatches button actions by action command. The checks are separate ifs, not an else chain,
   * and whatever command ran, the method ends with one common redraw. The restore commands act on
   * GetSelected() only, because SetData hides their buttons whenever more than one flight is
   * selected. The tag, site, OLC, start-landing and UTC commands loop over every selected flight.
   */
  public void actionPerformed (ActionEvent e) {
    // Tag buttons carry "TAG:" plus the tag name. Stripping the prefix gives the name, and its
    // position in Main.taglist is the index of the matching button.
    if (e.getActionCommand().startsWith("TAG:"))
    {
      String name = e.getActionCommand().replace("TAG:", "");
      for (int i = 0; i < Main.taglist.length; i++)
      {
      	if (name.equals(Main.taglist[i]))
      	{
      		// In this class a tag button's selected flag is set only by SetData, since a click on
      		// a plain JButton does not toggle it, so the flag reflects the state shown before the
      		// click. Selected means the tag is removed from every selected flight; unselected
      		// means it is added to each selected flight lacking it. In multi-flight mode a button
      		// shows selected only if all selected flights carry the tag, so with the tag on two of
      		// three flights a click adds it to the third.
      		if (jButton_Tags[i].isSelected())
      		{
      			for (int nr = 0; nr < JFlightlist.flightlist.list.size(); nr++)
      			  if (JFlightlist.flightlist.list.get(nr).IsSelected()) 
      			  {
      			  	// One change is counted for each selected flight here, whether or not that
      			  	// flight held the tag.
      			  	JFlightlist.flightlist.list.get(nr).taglist.remove(Main.taglist[i]);
      			  	JFlightDataContainer.AddChanges(1);
      			  }
      		}
      		else
      		{
      			for (int nr = 0; nr < JFlightlist.flightlist.list.size(); nr++)
      			  if ((JFlightlist.flightlist.list.get(nr).IsSelected()) && (!JFlightlist.flightlist.list.get(nr).taglist.contains(Main.taglist[i]))) 
      			  {
      			  	JFlightlist.flightlist.list.get(nr).taglist.add(Main.taglist[i]);
      			  	JFlightDataContainer.AddChanges(1);
      			  }
      		}
      	}
      }
      
      // Redraw
      Main.Redraw(false,false,true,false,false);
    }
      
    // Looks up start and landing places in the waypoint database for every selected flight. One
    // change is counted per flight, whatever the lookup found.
    if ("site".equals(e.getActionCommand()))
    {
    	// ------------ search Start and Platz
    	for (int i = 0; i < JFlightlist.flightlist.list.size(); i++)
    	  if (JFlightlist.flightlist.list.get(i).IsSelected()) 
    	  {
    	    JFlightlist.SearchStartPlacefromWaypointDatabase(JFlightlist.flightlist.list.get(i),true);
    	    JFlightlist.SearchLandingPlacefromWaypointDatabase(JFlightlist.flightlist.list.get(i),true);
    	  	JFlightDataContainer.AddChanges(1);
    	  }
    }
      
    if ("olc".equals(e.getActionCommand()))
    {
    	// ------------------- OLC ----------------------------------
    	for (int i = 0; i < JFlightlist.flightlist.list.size(); i++)
    	  if (JFlightlist.flightlist.list.get(i).IsSelected()) 
    	  {
    	    // Runs JOLC on each selected flight over the logpoints from the start time to start
    	    // time plus duration, both turned into logpoint indices by GetLogpointFromTime.
    	    JOLC olc = new JOLC(JFlightlist.flightlist.list.get(i).logpointlist,JFlightlist.flightlist.list.get(i).GetLogpointFromTime(JFlightlist.flightlist.list.get(i).startTime.Get()),JFlightlist.flightlist.list.get(i).GetLogpointFromTime(JFlightlist.flightlist.list.get(i).startTime.Get().add(JFlightlist.flightlist.list.get(i). duration.Get())));
         	// The result of Start(true) replaces the flight's olc. SetData later offers the three
         	// categories only when its category is 0 or more.
         	JFlightlist.flightlist.list.get(i).olc = olc.Start(true);
         	JFlightDataContainer.AddChanges(1);
    	  }
      Main.Redraw(false,true,true,false,false);
    }
      
    // For each selected flight, start and landing are re-detected, then flight parameters and
    // height gain are recomputed in that order, and one change is counted per flight.
    if ("startlanding".equals(e.getActionCommand()))
    {
    	// ------------------- DetermineStartAndLanding ----------------------------------
    	for (int i = 0; i < JFlightlist.flightlist.list.size(); i++)
    	  if (JFlightlist.flightlist.list.get(i).IsSelected()) 
    	  {
    	  	JFlightlist.flightlist.list.get(i).DetermineStartAndLanding();
    	  	JFlightlist.flightlist.list.get(i).DetermineFlightParameters();
          	JFlightlist.flightlist.list.get(i).DetermineHeightGain();
         	JFlightDataContainer.AddChanges(1);
    	  }
    		
      Main.SetMapRepositioning();
      Main.Redraw(false,true,true,false,false);
    }
// ------------------------ pilot ------------------------------
    if ("pilot".equals(e.getActionCommand()))
    {
    	// Reset returns true only when the value changed, and only then is a change counted.
    	// Despite the indentation, the Redraw below is outside the if and runs on every click; the
    	// other restore commands follow the same pattern.
    	if (JFlightlist.flightlist.GetSelected().pilot.Reset())
       	JFlightDataContainer.AddChanges(1);
   		Main.Redraw(false,false,true,false,false);
    }
    if ("glidertyp".equals(e.getActionCommand()))
    {
    	if (JFlightlist.flightlist.GetSelected().gliderTyp.Reset())
       	JFlightDataContainer.AddChanges(1);
   		Main.Redraw(false,false,true,false,false);
    }
    if ("gliderid".equals(e.getActionCommand()))
    {
    	if (JFlightlist.flightlist.GetSelected().gliderID.Reset())
       	JFlightDataContainer.AddChanges(1);
   		Main.Redraw(false,false,true,false,false);
    }
    if ("compid".equals(e.getActionCommand()))
    {
    	if (JFlightlist.flightlist.GetSelected().competitionID.Reset())
       	JFlightDataContainer.AddChanges(1);
   		Main.Redraw(false,false,true,false,false);
    }
    if ("compclass".equals(e.getActionCommand()))
    {
    	if (JFlightlist.flightlist.GetSelected().competitionClass.Reset())
       	JFlightDataContainer.AddChanges(1);
   		Main.Redraw(false,false,true,false,false);
    }
// ------------ UTCCorrection ------------------------------
    if ("utcorr".equals(e.getActionCommand()))
    {
      for (int i = 0; i < JFlightlist.flightlist.list.size(); i++)
      	if (JFlightlist.flightlist.list.get(i).IsSelected()) 
      	{
          // GetTimeZonefromLogpoint works from the flight's first logpoint and its UTC-corrected
          // date, so each selected flight needs at least one logpoint. In single-flight mode
          // SetData hides this button when the list is empty. A returned time whose second field
          // is -1 is treated as no result and leaves the correction unchanged.
          JFlightTime utc = JIGC.GetTimeZonefromLogpoint(JFlightlist.flightlist.list.get(i).logpointlist.get(0),JFlightlist.flightlist.list.get(i).GetDateUTCCorrected());
          if((utc.second != -1) && (JFlightlist.flightlist.list.get(i).UTCCorrection.Set(utc)))
         	  JFlightDataContainer.AddChanges(1);
        }
    }
// ------------ start time ------------------------------
    if ("starttime".equals(e.getActionCommand()))
    {
    	// Restoring the start time recomputes flight parameters and repositions the map even when
    	// Reset reports no change. The duration restore below does the same.
    	if (JFlightlist.flightlist.GetSelected().startTime.Reset())
       	JFlightDataContainer.AddChanges(1);
      JFlightlist.flightlist.GetSelected().DetermineFlightParameters();
      Main.SetMapRepositioning();
      Main.Redraw(false,true,true,false,false);
    }
// ------------ duration ---------------------------------
    if ("duration".equals(e.getActionCommand()))
    {
    	if (JFlightlist.flightlist.GetSelected().duration.Reset())
      	JFlightDataContainer.AddChanges(1);
      JFlightlist.flightlist.GetSelected().DetermineFlightParameters();
      Main.SetMapRepositioning();
      Main.Redraw(false,true,true,false,false);
    }
// ------------ startheight---------------------------------
    if ("startheight".equals(e.getActionCommand()))
    {
    	// The start-height, landing-height and date restores have no redraw of their own and rely
    	// on the common redraw at the end of the method.
    	if (JFlightlist.flightlist.GetSelected().startHeight.Reset())
       	JFlightDataContainer.AddChanges(1);
    }
// ------------ maxheight ---------------------------------
    if ("maxheight".equals(e.getActionCommand()))
    {
      // Max height also feeds the read-only height-over-start value, which is recomputed only when
      // SetData next runs.
      if (JFlightlist.flightlist.GetSelected().maxHeight.Reset())
      	JFlightDataContainer.AddChanges(1);
      Main.Redraw(false,false,true,false,false);
    }
// ------------ landheight --------------------------------
    if ("landheight".equals(e.getActionCommand()))
    {
      if (JFlightlist.flightlist.GetSelected().landingHeight.Reset())
      	JFlightDataContainer.AddChanges(1);
    }
// ------------ heightgain --------------------------------
    if ("heightgain".equals(e.getActionCommand()))
    {
    	if (JFlightlist.flightlist.GetSelected().heightgain.Reset())
      	JFlightDataContainer.AddChanges(1);
      Main.Redraw(false,false,true,false,false);
    }
// ------------ Date ------------------------------------------------
    if ("date".equals(e.getActionCommand()))
    {
      if (JFlightlist.flightlist.GetSelected().date.Reset())
      	JFlightDataContainer.AddChanges(1);
    }
// ------------ GPS ------------------------------------
    if ("gps".equals(e.getActionCommand()))
    {
      if (JFlightlist.flightlist.GetSelected().manufacturerGps.Reset())
      	JFlightDataContainer.AddChanges(1);
      Main.Redraw(false,false,true,false,false);
    }

// ------------ Min Max Vario -----------------------------------
    if ("minmaxvario".equals(e.getActionCommand()))
    {
      // Both varios must be reset, so maxvario.Reset() is written first in the OR. With changes on
      // the left, a true result from minvario would short-circuit and skip the max reset.
      boolean changes = JFlightlist.flightlist.GetSelected().minvario.Reset();
      changes = JFlightlist.flightlist.GetSelected().maxvario.Reset() || changes;
    	if (changes)
        JFlightDataContainer.AddChanges(1);
      Main.Redraw(false,false,true,false,false);
    }
    
// ------------ avgspeed ------------------------------------
    if ("avgspeed".equals(e.getActionCommand()))
    {
    	if (JFlightlist.flightlist.GetSelected().avgspeed.Reset())
       	JFlightDataContainer.AddChanges(1);
      Main.Redraw(false,false,true,false,false);
    }    
    
    // ------------ Startsite to WP ---------------------------------------
    if ("startsitetowp".equals(e.getActionCommand()))
    {
  		// Nothing happens when no waypoint list is loaded; the landing-site command checks the
  		// same.
  		if (Main.WayPointTable.WayPointlist.wplist != null)	
  		{
    		// The start waypoint is built from the logpoint found for the start time.
    		int logpoint_start = JFlightlist.flightlist.GetSelected().GetLogpointFromTime(JFlightlist.flightlist.GetSelected().startTime.Get());
    		// The regex removes every parenthesised group made only of digits, dots, spaces and
    		// commas from the start-place name. For example, "Hill (47.1, 11.2)" becomes "Hill ",
    		// keeping the space before the bracket.
    		String startplatz = JFlightlist.flightlist.GetSelected().startplatz.replaceAll("\\([0-9\\.\\ \\,]*\\)","");
    		// The waypoint gets the logpoint's longitude, latitude and height, an empty string,
    		// the flight's site, the cleaned name, Type_Start and the flight's country.
    		Main.WayPointTable.Add(new JWayPoint(JFlightlist.flightlist.GetSelected().logpointlist.get(logpoint_start).longitude,JFlightlist.flightlist.GetSelected().logpointlist.get(logpoint_start).lattitude,JFlightlist.flightlist.GetSelected().logpointlist.get(logpoint_start).height,"",JFlightlist.flightlist.GetSelected().site.Get(),startplatz,JWayPoint.Type_Start,JFlightlist.flightlist.GetSelected().country));
  		}
    }
    
    // ------------ Landingsite to WP ---------------------------------------
    if ("landingsitetowp".equals(e.getActionCommand()))
    {
  		if (Main.WayPointTable.WayPointlist.wplist != null)	
  		{
    		// The landing waypoint uses the logpoint at start time plus duration. It takes the
    		// landing-site name as stored, without the cleanup applied to the start place.
    		int logpoint_landing = JFlightlist.flightlist.GetSelected().GetLogpointFromTime(JFlightlist.flightlist.GetSelected().startTime.Get().add(JFlightlist.flightlist.GetSelected().duration.Get()));
    		Main.WayPointTable.Add(new JWayPoint(JFlightlist.flightlist.GetSelected().logpointlist.get(logpoint_landing).longitude,JFlightlist.flightlist.GetSelected().logpointlist.get(logpoint_landing).lattitude,JFlightlist.flightlist.GetSelected().logpointlist.get(logpoint_landing).height,"",JFlightlist.flightlist.GetSelected().site.Get(),JFlightlist.flightlist.GetSelected().landingsite,JWayPoint.Type_Landing,JFlightlist.flightlist.GetSelected().country));
  		}
    }

    
    // Runs after every command, tag clicks included, so tag clicks redraw twice.
    Main.Redraw(false,false,false,true,true);
    
  }

	/**
	 * A combo selection change fires a DESELECTED event for the old item and a SELECTED event for
	 * the new one. Returning on everything but SELECTED keeps SaveData to one run per change.
	 */
	public void itemStateChanged (ItemEvent e)
	{
    if (e.getStateChange() != ItemEvent.SELECTED) return;

    // Unlike Enter and focus loss, a selection only saves and does not call SetData.
    SaveData();
    Main.Redraw(false,false,false,false,true);
	}
	public void focusGained(FocusEvent e)
	{
	}

	/**
	 * Focus loss commits the same way as Enter: SaveData, then SetData, with the same recompute
	 * for the five time and vario fields. It moves no focus, and its fallback redraw sets fewer
	 * flags than the Enter path.
	 */
	public void focusLost(FocusEvent e)
	{
		SaveData();
		// SetData after SaveData shows values derived during the save, such as local time, average
		// speed and height over start.
		SetData();
    if ((jTextField_duration.equals(e.getComponent())) || (jTextField_Time.equals(e.getComponent())) || (jTextField_minvario.equals(e.getComponent())) || (jTextField_maxvario.equals(e.getComponent())) || (jTextField_UTC.equals(e.getComponent())))
    {
  	  JFlightlist.flightlist.GetSelected().DetermineFlightParameters();
  	  Main.SetMapRepositioning();
  	  Main.Redraw(false,true,true,true,true);
    }
    else
  	  Main.Redraw(false,false,false,false,true);
	}

  JLabel jLabel_Country =  new JLabel(JLocale.International.getString("Country.text"));
	/**
	 * Every combo here is a JCustomLeftComboBox. For the text-valued ones, SaveData reads the
	 * editor text rather than the selected item, so typed text that matches no list entry is still
	 * saved.
	 */
	JComboBox jComboBox_Country = new JCustomLeftComboBox();
  JLabel jLabel_LandingSite =  new JLabel(JLocale.International.getString("LandingSite.text"));
	JComboBox jComboBox_LandingSite = new JCustomLeftComboBox();
	  JLabel jLabel_Tags =  new JLabel(JLocale.International.getString("Tags.text"));
	  // ########## Flugnummer *************************************************************************
	  JLabel jLabel_Flightnumber = new JLabel(JLocale.International.getString("Flightnumber.text"));
	  /**
	   * Shows a non-negative flight number as is, and a negative one as "G" plus its absolute
	   * value. SaveData turns the G back into a minus sign.
	   */
	  JTextField jTextField_flightnumber = new JTextField();
	  
	  JLabel jLabel_Date =  new JLabel(JLocale.International.getString("Date.text"));

	  /**
	   * Date picker for the flight's UTC-corrected date. Its property-change listener saves the
	   * flight on every date change.
	   */
	  JXDatePicker jXDatePicker1 = new JXDatePicker(); 

		// ############# local time
	  JLabel jLabel_localtime =  new JLabel(JLocale.International.getString("localtime.text"));
		/**
		 * Read-only, unfocusable display of start time plus UTC correction, rewritten whenever
		 * either of them is saved or refreshed.
		 */
		JTextField jTextField_localTime = new JTextField();
	
	  // ############# StartSite ***********************************************************************
	  JLabel jLabel_site =  new JLabel(JLocale.International.getString("site.text"));
	  JComboBox jComboBox_site = new JCustomLeftComboBox();
	
	  // ############# StartTime (UTC) ********************************************************************
	  JLabel jLabel_Time =  new JLabel(JLocale.International.getString("Time.text"));
	  /**
	   * Start time in UTC, parsed by startTime.SetTime in SaveData.
	   */
	  JFormattedTextField jTextField_Time = new JFormattedTextField();
	  
	  // ########## Flugplatz *************************************************************************
	  JLabel jLabel_site2 =  new JLabel(JLocale.International.getString("site2.text"));
	  /**
	   * Start-place combo. Its list is filled from the site combo's current item, so the site
	   * combo must be filled first.
	   */
	  JComboBox jComboBox_site2 = new JCustomLeftComboBox();
	  
	
		// ############# UTC  ********************************************************************
		JLabel jLabel_UTC =  new JLabel(JLocale.International.getString("UTC.text"));
		/**
		 * UTC correction text. In multi-flight mode it is blank when the selected flights differ,
		 * and a blank field is not written back.
		 */
		JTextField jTextField_UTC = new JTextField();
		
	  // ############# Start Type ********************************************************************
	  JLabel jLabel_StartType =  new JLabel(JLocale.International.getString("StartType.text"));
		/**
		 * Holds the entries of Main.icon_start in order. The selected index is stored directly as
		 * the flight's starttype.
		 */
		JComboBox jComboBox_starttype = new JCustomLeftComboBox();
	  // ########## Flugzeit *************************************************************************
	  JLabel jLabel_duration =  new JLabel(JLocale.International.getString("duration.text"));
	  /**
	   * Duration text, parsed by duration.SetTime. The average speed is derived from it together
	   * with the distance.
	   */
	  JFormattedTextField jTextField_duration = new JFormattedTextField();
	  
	
	  // ########## Name *************************************************************************
	  JLabel jLabel_name =  new JLabel(JLocale.International.getString("name.text"));
	  JComboBox jComboBox_pilot = new JCustomLeftComboBox();
	
	   
	  // ########## Comment *************************************************************************
	  JLabel jLabel_Comments =  new JLabel(JLocale.International.getString("Comments.text"));
	  /**
	   * Comment editor, the only field where Enter inserts a line break instead of moving focus.
	   */
	  JTextArea jTextArea_Comments = new JTextArea();
	
	
	  // ########## Stardhoehe *************************************************************************
	  JLabel jLabel_startheight =  new JLabel(JLocale.International.getString("startheight.text"));
	  JTextField jTextField_startheight = new JTextField();
	 
	
	  // ########## Gliderid *************************************************************************
	  JLabel jLabel_gliderid =  new JLabel(JLocale.International.getString("gliderid.text"));
	  JComboBox jComboBox_gliderid = new JCustomLeftComboBox();
	  
	
	  // ########## Landehoehe *************************************************************************
	  JLabel jLabel_landingheight =  new JLabel(JLocale.International.getString("landingheight.text"));
	  JTextField jTextField_landheight = new JTextField();
	  
	
	  // ########## Glidertype *************************************************************************
	  JLabel jLabel_glidertyp =  new JLabel(JLocale.International.getString("glidertyp.text"));
	  JComboBox jComboBox_glidertype = new JCustomLeftComboBox();
	
	  
	
	  // ########## maxhoehe *************************************************************************
	  JLabel jLabel_maxheight =  new JLabel(JLocale.International.getString("maxheight.text"));
	  JTextField jTextField_maxheight = new JTextField();
	  	
	  // ########## GPS info *************************************************************************
	  JLabel jLabel_gps =  new JLabel(JLocale.International.getString("gps.text"));
	  JComboBox jComboBox_gps = new JCustomLeftComboBox();
	
	  
	
	// ########## heightgain *************************************************************************
	  JLabel jLabel_heightgain =  new JLabel(JLocale.International.getString("heightgain.text"));
	  /**
	   * Height gain is editable, but DetermineHeightGain overwrites it when SaveData sees a
	   * changed start time or duration.
	   */
	  JTextField jTextField_heightgain = new JTextField();
	
		// ########## heightoverstart *************************************************************************
		JLabel jLabel_heightoverstart =  new JLabel(JLocale.International.getString("heightoverstart.text"));
		/**
		 * Read-only value of maxHeight minus startHeight; for example, 1850 and 950 give 900.
		 */
		JTextField jTextField_heightoverstart = new JTextField();
	  
	  
	  
	
	  // ############## CompID ********************************************************************
	  JLabel jLabel_compID =  new JLabel(JLocale.International.getString("compID.text"));
	  JComboBox jComboBox_compID = new JCustomLeftComboBox();
	
	  
	
	  // ########## avgspeed *************************************************************************
	
	  JLabel jLabel_avgspeed =  new JLabel(JLocale.International.getString("avgspeed.text"));
	  /**
	   * Read-only average speed. The model keeps it in hundredths, so a stored 2500 shows as 25.0.
	   */
	  JTextField jTextField_avgspeed = new JTextField();
	 
	  
	  
	
	// ########## Comp.Class *************************************************************************
	  JLabel jLabel_CompClass =  new JLabel(JLocale.International.getString("CompClass.text"));
	  JComboBox jComboBox_CompClass = new JCustomLeftComboBox();
	  
	  
		// ################# OLC ****************************************************************************
		JLabel jLabel_OLC = new JLabel(JLocale.International.getString("jLabel.OLC"));
	  JLabel jLabel_km = new JLabel(JLocale.International.getString("km.text"));
	  /**
	   * Manual distance in km, shown only when the flight has no OLC category. SaveData stores it
	   * in FlightDistance[0] in thousandths, so "12,5" becomes 12500.
	   */
	  JTextField jTextField_km = new JTextField();
		JLabel jLabel_minmaxvario =  new JLabel(JLocale.International.getString("MinMaxVario.text"));
		/**
		 * The vario fields show tenths stored as integers. A stored -25 shows -2.5, and typed
		 * "1,8" saves as 18, since a comma is accepted as the decimal separator.
		 */
		JTextField jTextField_minvario = new JTextField();
		JTextField jTextField_maxvario = new JTextField();

	  // ############# OLC list *********************************************************************
	  JComboBox jComboBox_OLC = new JCustomLeftComboBox(){
	  	//ugly hack, class to override fireItemStateChanged
	  	// set is true while items are added, so those item events are not taken as user selections
	  	boolean set = false;
		  // Handles only SELECTED events that arrive while set is false. It stores the chosen
		  // index as the OLC category, counting a change if it differs, then recomputes the
		  // average speed. Adding the first item to the empty box selects it, and that event is
		  // skipped. For a changed selection JComboBox sends DESELECTED before SELECTED, and the
		  // DESELECTED clears any leftover set. So the SELECTED event is processed, including one
		  // caused by setSelectedIndex in SetData.
		  protected void fireItemStateChanged(ItemEvent e)
		  {
		  	super.fireItemStateChanged(e);
		  	if (!set && (e.getStateChange() == ItemEvent.SELECTED))
		  	{
		  	   if ((JFlightlist.flightlist.GetSelected().olc.category != jComboBox_OLC.getSelectedIndex()))
		  	   {
		  	   	JFlightlist.flightlist.GetSelected().olc.category = jComboBox_OLC.getSelectedIndex();
		  	   	JFlightDataContainer.AddChanges(1);
		  	   }				 
		  		
		      if (JFlightlist.flightlist.GetSelected().olc.category != -1)
	        {
	        	// Average speed in hundredths of km/h: distance/1000 gives km, seconds/3600 gives
	        	// hours, and the quotient is multiplied by 100 before being truncated to int. For
	        	// example, 50000 over 7200 s gives 50 / 2 * 100 = 2500, shown as 25.0. A zero
	        	// duration makes the quotient infinite, and the cast yields Integer.MAX_VALUE;
	        	// zero over zero is NaN and casts to 0.
	        	JFlightlist.flightlist.GetSelected().avgspeed.SetOriginal((int)(JFlightlist.flightlist.GetSelected().olc.FlightDistance[JFlightlist.flightlist.GetSelected().olc.category] / 1000.0 / (JFlightlist.flightlist.GetSelected().duration.Get().GetSeconds() / 3600.0)*100.0));
	          jTextField_avgspeed.setText(String.valueOf(JFlightlist.flightlist.GetSelected().avgspeed.Get() / 100.0));
	        } 
		      else
		      	JFlightlist.flightlist.GetSelected().avgspeed.SetOriginal(0);
		      Main.Redraw(false,true,false,false,true);
		  	}
		    // Cleared after every event, whether it was handled or skipped.
		    set = false;  	
		  }
		  // Raises set before delegating, so any item event the add fires is not taken as a user
		  // choice.
		  public void addItem(Object anObject) 
		  {
		  	set = true;
		  	super.addItem(anObject);
		  }
		};
		
		/**
		 * The action buttons are icon-only. The action commands set in the constructor route their
		 * clicks through actionPerformed.
		 */
		JButton jButton_OLC = new JButton(JCommon.GetImageIcon("/resource/olc.gif"));
		  
		JButton jButton_pilot = new JButton(JCommon.GetImageIcon("/resource/restore.gif"));
		JButton jButton_glidertyp = new JButton(JCommon.GetImageIcon("/resource/restore.gif"));
		JButton jButton_gliderID = new JButton(JCommon.GetImageIcon("/resource/restore.gif"));
		JButton jButton_compID = new JButton(JCommon.GetImageIcon("/resource/restore.gif"));
		JButton jButton_compClass = new JButton(JCommon.GetImageIcon("/resource/restore.gif"));
		JButton jButton_UTCorr = new JButton(JCommon.GetImageIcon("/resource/db_import.gif"));
		JButton jButton_starttime = new JButton(JCommon.GetImageIcon("/resource/restore.gif"));
		JButton jButton_duration = new JButton(JCommon.GetImageIcon("/resource/restore.gif"));
		JButton jButton_startheight = new JButton(JCommon.GetImageIcon("/resource/restore.gif"));
		JButton jButton_maxheight = new JButton(JCommon.GetImageIcon("/resource/restore.gif"));
		JButton jButton_landheight = new JButton(JCommon.GetImageIcon("/resource/restore.gif"));
		JButton jButton_heightgain = new JButton(JCommon.GetImageIcon("/resource/restore.gif"));
		JButton jButton_date = new JButton(JCommon.GetImageIcon("/resource/restore.gif"));
		JButton jButton_gps = new JButton(JCommon.GetImageIcon("/resource/restore.gif"));
		JButton jButton_site = new JButton(JCommon.GetImageIcon("/resource/db_import.gif"));
		JButton jButton_startlanding = new JButton(JCommon.GetImageIcon("/resource/db_import.gif"));
		JButton jButton_minmaxvario = new JButton(JCommon.GetImageIcon("/resource/restore.gif"));
	  JButton jButton_StartsiteToWP = new JButton(JCommon.GetImageIcon("/resource/wp2.gif"));
	  JButton jButton_LandingsiteToWP = new JButton(JCommon.GetImageIcon("/resource/wp1.gif"));
	  /**
	   * One button per entry in Main.taglist, in the same order, so button i stands for
	   * Main.taglist[i].
	   */
	  JButton[] jButton_Tags;
		
	  // ############### Bottom *************************************************
	  JPanel jPanel_Tags = new JPanel();
	  /**
	   * The tag buttons are split over two rows: the first 20 go in jPanel_Tags and the rest in
	   * this panel.
	   */
	  JPanel jPanel_Tags2 = new JPanel();
	  /**
	   * Three OLC category icons whose index equals the category number. SetData rewrites their
	   * descriptions with each flight's points and distance.
	   */
	  ImageIcon[] icon_olc = new ImageIcon[3];
	  
	  /**
	   * Builds all widgets, wires this panel as their listener and lays them out in a
	   * GridBagLayout. Columns 0 to 3 hold a label, a field spanning two columns and a restore
	   * button; columns 4 to 6 hold a label, a combo and an action button; y counts rows. No
	   * flight data is read here, so the fields stay empty until SetData runs.
	   */
	  public JFlightEditorPanel()
		{
			super();
	
			GridBagLayout gbl = new GridBagLayout();
			setLayout(gbl);
			
			int y = 0;
			
	  jButton_Tags = new JButton[Main.taglist.length];
			
			// ################ Tags ************************************************************************
			jPanel_Tags.setBorder(null);
			jPanel_Tags.setLayout(new BoxLayout(jPanel_Tags, BoxLayout.LINE_AXIS));
			// Assumes Main.taglist and Main.tagicons have at least 20 entries, since both are
			// indexed up to 19 here.
			for (int i = 0; i < 20; i++) 
			{
				// An unselected tag button shows the grayed icon and a selected one the full icon,
				// so the selected flag set by SetData is what the user sees as the tag being on or
				// off.
				jButton_Tags[i] = new JButton( new ImageIcon(GrayFilter.createDisabledImage(Main.tagicons[i].getImage())));
				jButton_Tags[i].setToolTipText(JLocale.International.getString(Main.taglist[i]));
				jButton_Tags[i].setMargin(new Insets(0, 0, 0, 0));
				jButton_Tags[i].setBorderPainted(false);
				jButton_Tags[i].setSelectedIcon(Main.tagicons[i]);
				// The action command carries the tag name, which actionPerformed maps back to the
				// index.
				jButton_Tags[i].setActionCommand("TAG:" + Main.taglist[i]);
				jButton_Tags[i].addActionListener(this);
				jPanel_Tags.add(jButton_Tags[i]);
			}
	
			jPanel_Tags2.setBorder(null);
			jPanel_Tags2.setLayout(new BoxLayout(jPanel_Tags2, BoxLayout.LINE_AXIS));
			for (int i = 20; i < Main.taglist.length; i++) 
			{
				jButton_Tags[i] = new JButton( new ImageIcon(GrayFilter.createDisabledImage(Main.tagicons[i].getImage())));
				jButton_Tags[i].setToolTipText(JLocale.International.getString(Main.taglist[i]));
				jButton_Tags[i].setMargin(new Insets(0, 0, 0, 0));
				jButton_Tags[i].setBorderPainted(false);
				jButton_Tags[i].setSelectedIcon(Main.tagicons[i]);
				jButton_Tags[i].setActionCommand("TAG:" + Main.taglist[i]);
				jButton_Tags[i].addActionListener(this);
				jPanel_Tags2.add(jButton_Tags[i]);
			}
	
			// -------------------- OLC List begin ----------------------------------------
			icon_olc[0] = JCommon.GetImageIcon("/resource/icon_turnpoints.gif");
			icon_olc[1] = JCommon.GetImageIcon("/resource/icon_triangle_free.gif");
			icon_olc[2] = JCommon.GetImageIcon("/resource/icon_triangle_fai.gif");
			// The start-type combo lists Main.icon_start in order, so its index equals the stored
			// starttype.
			for (int i = 0; i < Main.icon_start.length; i++)
				jComboBox_starttype.addItem(Main.icon_start[i]);
			
		  // Set Horizontal Alignment
		  {
		  jLabel_Flightnumber.setHorizontalAlignment(SwingConstants.RIGHT);
		  jLabel_Country.setHorizontalAlignment(SwingConstants.RIGHT);
		  jLabel_LandingSite.setHorizontalAlignment(SwingConstants.RIGHT);
		  jLabel_Tags.setHorizontalAlignment(SwingConstants.RIGHT);
		  jLabel_Date.setHorizontalAlignment(SwingConstants.RIGHT);

	    jLabel_localtime.setHorizontalAlignment(SwingConstants.RIGHT);

		  jLabel_site.setHorizontalAlignment(SwingConstants.RIGHT);
		  jLabel_CompClass.setHorizontalAlignment(SwingConstants.RIGHT);
		  jLabel_avgspeed.setHorizontalAlignment(SwingConstants.RIGHT);
		  jLabel_compID.setHorizontalAlignment(SwingConstants.RIGHT);
		  jLabel_heightgain.setHorizontalAlignment(SwingConstants.RIGHT);
	     
		  jLabel_heightoverstart.setHorizontalAlignment(SwingConstants.RIGHT);
		  
		  jLabel_minmaxvario.setHorizontalAlignment(SwingConstants.RIGHT);
		  jLabel_gps.setHorizontalAlignment(SwingConstants.RIGHT);
		  jLabel_maxheight.setHorizontalAlignment(SwingConstants.RIGHT);
		  jLabel_glidertyp.setHorizontalAlignment(SwingConstants.RIGHT);
		  jLabel_landingheight.setHorizontalAlignment(SwingConstants.RIGHT);
		  jLabel_gliderid.setHorizontalAlignment(SwingConstants.RIGHT);
		  jLabel_startheight.setHorizontalAlignment(SwingConstants.RIGHT);
		  jLabel_Comments.setHorizontalAlignment(SwingConstants.RIGHT);
		  jLabel_name.setHorizontalAlignment(SwingConstants.RIGHT);
		  jLabel_duration.setHorizontalAlignment(SwingConstants.RIGHT);
		  jLabel_StartType.setHorizontalAlignment(SwingConstants.RIGHT);
		  jLabel_UTC.setHorizontalAlignment(SwingConstants.RIGHT);
		  jLabel_site2.setHorizontalAlignment(SwingConstants.RIGHT);
		  jLabel_Time.setHorizontalAlignment(SwingConstants.RIGHT);
		  jLabel_OLC.setHorizontalAlignment(SwingConstants.RIGHT);
			jLabel_km.setHorizontalAlignment(SwingConstants.RIGHT);
		  }
	  
		  // addFocusListener
		   {
			jTextArea_Comments.addFocusListener(this);
			jTextArea_Comments.addKeyListener(this);
			jTextField_Time.addFocusListener(this);
			jTextField_Time.addKeyListener(this);
			jTextField_duration.addFocusListener(this);
			jTextField_duration.addKeyListener(this);
			jTextField_flightnumber.addFocusListener(this);
			jTextField_flightnumber.addKeyListener(this);
			jTextField_landheight.addFocusListener(this);
			jTextField_landheight.addKeyListener(this);
			jTextField_minvario.addFocusListener(this);
			jTextField_minvario.addKeyListener(this);
			jTextField_maxvario.addFocusListener(this);
			jTextField_maxvario.addKeyListener(this);
	
			jTextField_maxheight.addFocusListener(this);
			jTextField_maxheight.addKeyListener(this);
			jTextField_startheight.addFocusListener(this);
			jTextField_startheight.addKeyListener(this);
			jTextField_avgspeed.addFocusListener(this);
			jTextField_avgspeed.addKeyListener(this);
			// Average speed and height over start are computed values, so their fields are
			// read-only. Local time is also taken out of the focus cycle.
			jTextField_avgspeed.setEditable(false);
			jTextField_heightgain.addFocusListener(this);
			jTextField_heightgain.addKeyListener(this);
	
			jTextField_heightoverstart.setEditable(false);
	
			jTextField_localTime.setEditable(false);
			jTextField_localTime.addKeyListener(this);
			jTextField_UTC.addFocusListener(this);
			jTextField_UTC.addKeyListener(this);
			jTextField_localTime.setFocusable(false);
			
			jTextField_km.addFocusListener(this);
			jTextField_km.addKeyListener(this);
						
	    jComboBox_CompClass.addItemListener(this);
	    // Key and focus listeners go on each combo's editor component, where typing happens, so
	    // Enter or focus loss in the text commits the edit.
	    jComboBox_CompClass.getEditor().getEditorComponent().addKeyListener(this);
		  jComboBox_CompClass.getEditor().getEditorComponent().addFocusListener(this);
	    JAutoCompletion.enable(jComboBox_CompClass);
	  
	    jComboBox_compID.addItemListener(this);
      jComboBox_compID.getEditor().getEditorComponent().addKeyListener(this);
	    jComboBox_compID.getEditor().getEditorComponent().addFocusListener(this);
	    JAutoCompletion.enable(jComboBox_compID);

	    jComboBox_gliderid.addItemListener(this);
		  jComboBox_gliderid.getEditor().getEditorComponent().addKeyListener(this);
		  jComboBox_gliderid.getEditor().getEditorComponent().addFocusListener(this);
	    JAutoCompletion.enable(jComboBox_gliderid);

	    jComboBox_glidertype.addItemListener(this);
		  jComboBox_glidertype.getEditor().getEditorComponent().addKeyListener(this);
		  jComboBox_glidertype.getEditor().getEditorComponent().addFocusListener(this);
	    JAutoCompletion.enable(jComboBox_glidertype);

	    jComboBox_gps.addItemListener(this);
      jComboBox_gps.getEditor().getEditorComponent().addKeyListener(this);
	    jComboBox_gps.getEditor().getEditorComponent().addFocusListener(this);
	    JAutoCompletion.enable(jComboBox_gps);
		  jComboBox_gps.setPrototypeDisplayValue(ComboboxDefaultString);

	    jComboBox_pilot.addItemListener(this);
	    jComboBox_pilot.getEditor().getEditorComponent().addKeyListener(this);
	    jComboBox_pilot.getEditor().getEditorComponent().addFocusListener(this);
	    jComboBox_pilot.setEditable(true);
	    JAutoCompletion.enable(jComboBox_pilot);
		  
	    jComboBox_Country.addItemListener(this);
	    jComboBox_Country.getEditor().getEditorComponent().addKeyListener(this);
	    jComboBox_Country.getEditor().getEditorComponent().addFocusListener(this);
	    JAutoCompletion.enable(jComboBox_Country);
	  
	    jComboBox_LandingSite.addItemListener(this);
	    jComboBox_LandingSite.getEditor().getEditorComponent().addKeyListener(this);
	    jComboBox_LandingSite.getEditor().getEditorComponent().addFocusListener(this);
	    JAutoCompletion.enable(jComboBox_LandingSite);
		  jComboBox_LandingSite.setPrototypeDisplayValue(ComboboxDefaultString);

	    jComboBox_site.addItemListener(this);
	    jComboBox_site.getEditor().getEditorComponent().addKeyListener(this);
	    jComboBox_site.getEditor().getEditorComponent().addFocusListener(this);
	    JAutoCompletion.enable(jComboBox_site);
		  jComboBox_site.setPrototypeDisplayValue(ComboboxDefaultString);

		  jComboBox_site2.addItemListener(this);
      jComboBox_site2.getEditor().getEditorComponent().addKeyListener(this);
	    jComboBox_site2.getEditor().getEditorComponent().addFocusListener(this);
	    JAutoCompletion.enable(jComboBox_site2);
		  jComboBox_site2.setPrototypeDisplayValue(ComboboxDefaultString);

	    jComboBox_starttype.addItemListener(this);
		  // The start-type combo is never made editable, so its listeners go on the combo itself.
		  jComboBox_starttype.addKeyListener(this);
		  jComboBox_starttype.addFocusListener(this);
	
		  // One renderer instance is shared by the OLC and start-type combos.
		  JCustomImageAndTextCellRenderer renderer = new JCustomImageAndTextCellRenderer();
			jComboBox_OLC.setRenderer(renderer);
			jComboBox_OLC.addKeyListener(this);
			jComboBox_starttype.setRenderer(renderer);
	
			// A second focus listener on the UTC field, besides the panel's own. On focus loss it
			// writes the text into the UTC correction of GetSelected() and refreshes local time
			// directly.
			jTextField_UTC.addFocusListener(new FocusListener(){
      	public void focusGained(FocusEvent e){}
      	public void focusLost(FocusEvent e){
      		JFlightlist.flightlist.GetSelected().UTCCorrection.SetTime(jTextField_UTC.getText());
      	  jTextField_localTime.setText(JFlightlist.flightlist.GetSelected().startTime.Get().add(JFlightlist.flightlist.GetSelected().UTCCorrection.Get()).TimeOfDayString());
       	  Main.Redraw(false,false,false,true,true);
      	}});
	
      // A date change on the picker reaches propertyChange. Its editor also gets focus and key
      // listeners, so a typed date commits on focus loss or Enter.
      jXDatePicker1.addPropertyChangeListener(this);
      jXDatePicker1.getEditor().addFocusListener(this);
      jXDatePicker1.addFocusListener(this);
      jXDatePicker1.getEditor().addKeyListener(this);
      // Gives the date picker the combo boxes' height and a fixed preferred size, and borrows the
      // site combo's border so it lines up with the other editors.
      jXDatePicker1.setMinimumSize(new Dimension(jXDatePicker1.getPreferredSize().width,jComboBox_gps.getPreferredSize().height));
  		jXDatePicker1.setPreferredSize(jXDatePicker1.getMinimumSize());
      jXDatePicker1.setBorder(jComboBox_site.getBorder());
	  }  
		  
		  // Word wrap and the label font make the comment area match the rest of the form.
		  jTextArea_Comments.setLineWrap(true);
		  jTextArea_Comments.setFont(jLabel_Time.getFont());
		  jTextArea_Comments.setWrapStyleWord(true);
	  
		// Editor
		jButton_OLC.setMargin(new Insets(0, 0, 0, 0));
		jButton_OLC.setActionCommand("olc");
		jButton_OLC.addActionListener(this);
		jButton_OLC.setBorderPainted(false);
		jButton_OLC.setToolTipText(JLocale.International.getString("DetermineOLC"));
		
		jButton_pilot.setMargin(new Insets(0, 0, 0, 0));
		jButton_pilot.setActionCommand("pilot");
		jButton_pilot.addActionListener(this);
		jButton_pilot.setBorderPainted(false);
		jButton_pilot.setToolTipText(JLocale.International.getString("ResetValue"));
		
		jButton_glidertyp.setMargin(new Insets(0, 0, 0, 0));
		jButton_glidertyp.setActionCommand("glidertyp");
		jButton_glidertyp.addActionListener(this);
		jButton_glidertyp.setBorderPainted(false);
		jButton_glidertyp.setToolTipText(JLocale.International.getString("ResetValue"));
		
		jButton_gliderID.setMargin(new Insets(0, 0, 0, 0));
		jButton_gliderID.setActionCommand("gliderid");
		jButton_gliderID.addActionListener(this);
		jButton_gliderID.setBorderPainted(false);
		jButton_gliderID.setToolTipText(JLocale.International.getString("ResetValue"));
		
		jButton_compID.setMargin(new Insets(0, 0, 0, 0));
		jButton_compID.setActionCommand("compid");
		jButton_compID.addActionListener(this);
		jButton_compID.setBorderPainted(false);
		jButton_compID.setToolTipText(JLocale.International.getString("ResetValue"));
	
		jButton_compClass.setMargin(new Insets(0, 0, 0, 0));
		jButton_compClass.setActionCommand("compclass");
		jButton_compClass.addActionListener(this);
		jButton_compClass.setBorderPainted(false);
		jButton_compClass.setToolTipText(JLocale.International.getString("ResetValue"));
	
		jButton_UTCorr.setMargin(new Insets(0, 0, 0, 0));
		jButton_UTCorr.setActionCommand("utcorr");
		jButton_UTCorr.addActionListener(this);
		jButton_UTCorr.setBorderPainted(false);
		jButton_UTCorr.setToolTipText(JLocale.International.getString("DetermineUTC"));
		
		jButton_starttime.setMargin(new Insets(0, 0, 0, 0));
		jButton_starttime.setActionCommand("starttime");
		jButton_starttime.addActionListener(this);
		jButton_starttime.setBorderPainted(false);
		jButton_starttime.setToolTipText(JLocale.International.getString("ResetValue"));
			
		jButton_duration.setMargin(new Insets(0, 0, 0, 0));
		jButton_duration.setActionCommand("duration");
		jButton_duration.addActionListener(this);
		jButton_duration.setBorderPainted(false);
		jButton_duration.setToolTipText(JLocale.International.getString("ResetValue"));
		
	  
		jButton_startheight.setMargin(new Insets(0, 0, 0, 0));
		jButton_startheight.setActionCommand("startheight");
		jButton_startheight.addActionListener(this);
		jButton_startheight.setBorderPainted(false);
		jButton_startheight.setToolTipText(JLocale.International.getString("ResetValue"));
		
		jButton_maxheight.setMargin(new Insets(0, 0, 0, 0));
		jButton_maxheight.setActionCommand("maxheight");
		jButton_maxheight.addActionListener(this);
		jButton_maxheight.setBorderPainted(false);
		jButton_maxheight.setToolTipText(JLocale.International.getString("ResetValue"));
		
		jButton_landheight.setMargin(new Insets(0, 0, 0, 0));
		jButton_landheight.setActionCommand("landheight");
		jButton_landheight.addActionListener(this);
		jButton_landheight.setBorderPainted(false);
		jButton_landheight.setToolTipText(JLocale.International.getString("ResetValue"));
		
		
		jButton_heightgain.setMargin(new Insets(0, 0, 0, 0));
		jButton_heightgain.setActionCommand("heightgain");
		jButton_heightgain.addActionListener(this);
		jButton_heightgain.setBorderPainted(false);
		jButton_heightgain.setToolTipText(JLocale.International.getString("ResetValue"));
		
		jButton_date.setMargin(new Insets(0, 0, 0, 0));
		jButton_date.setActionCommand("date");
		jButton_date.addActionListener(this);
		jButton_date.setBorderPainted(false);
		jButton_date.setToolTipText(JLocale.International.getString("ResetValue"));
		
		jButton_gps.setMargin(new Insets(0, 0, 0, 0));
		jButton_gps.setActionCommand("gps");
		jButton_gps.addActionListener(this);
		jButton_gps.setBorderPainted(false);
		jButton_gps.setToolTipText(JLocale.International.getString("ResetValue"));
		  
		jButton_site.setMargin(new Insets(0, 0, 0, 0));
		jButton_site.setActionCommand("site");
		jButton_site.addActionListener(this);
		jButton_site.setBorderPainted(false);
		jButton_site.setToolTipText(JLocale.International.getString("DetermineSite"));
	
		jButton_startlanding.setMargin(new Insets(0, 0, 0, 0));
		jButton_startlanding.setActionCommand("startlanding");
		jButton_startlanding.addActionListener(this);
		jButton_startlanding.setBorderPainted(false);
		jButton_startlanding.setToolTipText(JLocale.International.getString("DetermineStartLanding"));
	
		jButton_minmaxvario.setMargin(new Insets(0, 0, 0, 0));
		jButton_minmaxvario.setActionCommand("minmaxvario");
		jButton_minmaxvario.addActionListener(this);
		jButton_minmaxvario.setBorderPainted(false);
		jButton_minmaxvario.setToolTipText(JLocale.International.getString("ResetValue"));
		
		jButton_StartsiteToWP.setMargin(new Insets(0, 0, 0, 0));
		jButton_StartsiteToWP.setActionCommand("startsitetowp");
		jButton_StartsiteToWP.addActionListener(this);
		jButton_StartsiteToWP.setBorderPainted(false);
		jButton_StartsiteToWP.setToolTipText(JLocale.International.getString("StartsiteToWP"));
		
		jButton_LandingsiteToWP.setMargin(new Insets(0, 0, 0, 0));
		jButton_LandingsiteToWP.setActionCommand("landingsitetowp");
		jButton_LandingsiteToWP.addActionListener(this);
		jButton_LandingsiteToWP.setBorderPainted(false);
		jButton_LandingsiteToWP.setToolTipText(JLocale.International.getString("LandingsiteToWP"));
	
	
		// Hinzufügen
		
		
	  JScrollPane scrollingComment = new JScrollPane(jTextArea_Comments);
	  // After the component, the addComponent arguments are column, row, column span, row span,
	  // horizontal and vertical weight, and left and right inset. Left labels get a 5-pixel left
	  // inset and right labels 15 pixels, which separates the two column groups. The right-most
	  // buttons get a 5-pixel right inset.
	  addComponent(this,gbl,jLabel_Flightnumber,0,0,1,1,0.0,0.0,5,0);
		addComponent(this,gbl,jTextField_flightnumber,1,0,2,1,0.0,0.0,0,0);
	
		addComponent(this,gbl,jLabel_Country,4,y,1,1,0.0,0.0,15,0);
		// The right-hand combos take weight 0.4, so they absorb extra width, while the left fields
		// take none.
		addComponent(this,gbl,jComboBox_Country,5,y,1,1,0.4,0.0,0,0);
		y++; 
	  addComponent(this,gbl,jLabel_Date,0,y,1,1,0.0,0.0,5,0);
	  addComponent(this,gbl,jXDatePicker1,1,y,2,1,0.0,0.0,0,0);
		addComponent(this,gbl,jButton_date,3,y,1,1,0.0,0.0,0,0);
  
		addComponent(this,gbl,jLabel_site,4,y,1,1,0.0,0.0,15,0);
		addComponent(this,gbl,jComboBox_site,5,y,1,1,0.4,0.0,0,0);
		addComponent(this,gbl,jButton_site,6,y,1,1,0.0,0.0,0,5);
		y++; 
	  
  	// Add UTC und lokale Zeit
		addComponent(this,gbl,jLabel_localtime,0,y,1,1,0.0,0.0,5,0);
		addComponent(this,gbl,jTextField_localTime,1,y,2,1,0.0,0.0,0,0);
		addComponent(this,gbl,jButton_startlanding,3,y,1,1,0.0,0.0,0,0);
		
		addComponent(this,gbl,jLabel_site2,4,y,1,1,0.0,0.0,15,0);
		addComponent(this,gbl,jComboBox_site2,5,y,1,1,0.4,0.0,0,0);
		addComponent(this,gbl,jButton_StartsiteToWP,6,y,1,1,0.0,0.0,0,5);
		y++; 

		addComponent(this,gbl,jLabel_Time,0,y,1,1,0.0,0.0,5,0);
		addComponent(this,gbl,jTextField_Time,1,y,2,1,0.0,0.0,0,0);
		addComponent(this,gbl,jButton_starttime,3,y,1,1,0.0,0.0,0,0);
		
		addComponent(this,gbl,jLabel_StartType,4,y,1,1,0.0,0.0,15,0);
		addComponent(this,gbl,jComboBox_starttype,5,y,1,1,0.4,0.0,0,0);
		y++; 
	  
  	// Add UTC
		addComponent(this,gbl,jLabel_UTC,0,y,1,1,0.0,0.0,5,0);
		addComponent(this,gbl,jTextField_UTC,1,y,2,1,0.0,0.0,0,0);
		addComponent(this,gbl,jButton_UTCorr,3,y,1,1,0.0,0.0,0,0);

		addComponent(this,gbl,jLabel_LandingSite,4,y,1,1,0.0,0.0,15,0);
		addComponent(this,gbl,jComboBox_LandingSite,5,y,1,1,0.4,0.0,0,0);
		addComponent(this,gbl,jButton_LandingsiteToWP,6,y,1,1,0.0,0.0,0,5);
		y++; 
	  
		addComponent(this,gbl,jLabel_duration,0,y,1,1,0.0,0.0,5,0);
		addComponent(this,gbl,jTextField_duration,1,y,2,1,0.0,0.0,0,0);
		addComponent(this,gbl,jButton_duration,3,y,1,1,0.0,0.0,0,0);

		addComponent(this,gbl,jLabel_name,4,y,1,1,0.0,0.0,15,0);
		addComponent(this,gbl,jComboBox_pilot,5,y,1,1,0.4,0.0,0,0);
		addComponent(this,gbl,jButton_pilot,6,y,1,1,0.0,0.0,0,5);
		y++; 
	  
		addComponent(this,gbl,jLabel_startheight,0,y,1,1,0.0,0.0,5,0);
		addComponent(this,gbl,jTextField_startheight,1,y,2,1,0.0,0.0,0,0);
		addComponent(this,gbl,jButton_startheight,3,y,1,1,0.0,0.0,0,0);

		addComponent(this,gbl,jLabel_glidertyp,4,y,1,1,0.0,0.0,15,0);
		addComponent(this,gbl,jComboBox_glidertype,5,y,1,1,0.4,0.0,0,0);
		addComponent(this,gbl,jButton_glidertyp,6,y,1,1,0.0,0.0,0,5);
		y++; 
	  
		addComponent(this,gbl,jLabel_landingheight,0,y,1,1,0.0,0.0,5,0);
		addComponent(this,gbl,jTextField_landheight,1,y,2,1,0.0,0.0,0,0);
		addComponent(this,gbl,jButton_landheight,3,y,1,1,0.0,0.0,0,0);

		addComponent(this,gbl,jLabel_gliderid,4,y,1,1,0.0,0.0,15,0);
		addComponent(this,gbl,jComboBox_gliderid,5,y,1,1,0.4,0.0,0,0);
		addComponent(this,gbl,jButton_gliderID,6,y,1,1,0.0,0.0,0,5);
		y++; 
	  
		addComponent(this,gbl,jLabel_maxheight,0,y,1,1,0.0,0.0,5,0);
		addComponent(this,gbl,jTextField_maxheight,1,y,2,1,0.0,0.0,0,0);
		addComponent(this,gbl,jButton_maxheight,3,y,1,1,0.0,0.0,0,0);

		addComponent(this,gbl,jLabel_gps,4,y,1,1,0.0,0.0,15,0);
		addComponent(this,gbl,jComboBox_gps,5,y,1,1,0.4,0.0,0,0);
		addComponent(this,gbl,jButton_gps,6,y,1,1,0.0,0.0,0,5);
		y++; 
	
    addComponent(this,gbl,jLabel_heightoverstart,0,y,1,1,0.0,0.0,5,0);
	  addComponent(this,gbl,jTextField_heightoverstart,1,y,2,1,0.0,0.0,0,0);

		addComponent(this,gbl,jLabel_compID,4,y,1,1,0.0,0.0,15,0);
		addComponent(this,gbl,jComboBox_compID,5,y,1,1,0.4,0.0,0,0);
		addComponent(this,gbl,jButton_compID,6,y,1,1,0.0,0.0,0,5);
		y++; 
	  
		addComponent(this,gbl,jLabel_heightgain,0,y,1,1,0.0,0.0,5,0);
		addComponent(this,gbl,jTextField_heightgain,1,y,2,1,0.0,0.0,0,0);
		addComponent(this,gbl,jButton_heightgain,3,y,1,1,0.0,0.0,0,0);

		addComponent(this,gbl,jLabel_CompClass,4,y,1,1,0.0,0.0,15,0);
		addComponent(this,gbl,jComboBox_CompClass,5,y,1,1,0.4,0.0,0,0);
		addComponent(this,gbl,jButton_compClass,6,y,1,1,0.0,0.0,0,5);
		y++; 
		
		addComponent(this,gbl,jLabel_minmaxvario,0,y,1,1,0.0,0.0,5,0);
		// The min and max vario fields share the two columns that other rows span. The longer
		// overload adds 22 pixels to the min field's width.
		addComponent(this,gbl,jTextField_minvario,1,y,1,1,0.0,0.0,0,0,22);
		addComponent(this,gbl,jTextField_maxvario,2,y,1,1,0.0,0.0,0,0);
		addComponent(this,gbl,jButton_minmaxvario,3,y,1,1,0.0,0.0,0,0);
		
		addComponent(this,gbl,jLabel_km,4,y,1,1,0.0,0.0,15,0);
		addComponent(this,gbl,jTextField_km,5,y,1,1,0.0,0.0,0,0);
		y++; 

		addComponent(this,gbl,jLabel_avgspeed,0,y,1,1,0.0,0.0,5,0);
		addComponent(this,gbl,jTextField_avgspeed,1,y,2,1,0.0,0.0,0,0);
  
		addComponent(this,gbl,jLabel_OLC,4,y,1,1,0.0,0.0,15,0);
		// The OLC combo gets a slightly larger weight of 0.5.
		addComponent(this,gbl,jComboBox_OLC,5,y,1,1,0.5,0.0,0,0);
		addComponent(this,gbl,jButton_OLC,6,y,1,1,0.0,0.0,0,5);
		y++; 

	  
		// --------- Tags ----------------------------------
	  addComponent(this,gbl,jLabel_Tags,0,y,1,1,0.0,0.0,5,0);
		// Both tag rows span five columns with full horizontal weight.
		addComponent(this,gbl,jPanel_Tags,1,y,5,1,1.0,0.0,0,0);
		y++;
		addComponent(this,gbl,jPanel_Tags2,1,y,5,1,1.0,0.0,0,0);
		y++;
		// ------------------------ Zeile Comments -------------------------------------------------------
		addComponent(this,gbl,jLabel_Comments,0,y,1,1,0.0,1.0,5,0);
		// The comment row alone has vertical weight, so it takes all extra height.
		addComponent(this,gbl,scrollingComment,1,y,5,1,1.0,1.0,0,0);
		y++;
		  
		// Leaves 30 pixels beyond the computed minimum height.
		Dimension min = getMinimumSize();
		setMinimumSize(new Dimension(min.width,min.height + 30));	
	
	}

	/**
	 * Copies the selection into the widgets. With no flight selected the panel is hidden. With
	 * several, per-flight fields are disabled and emptied, restore buttons are hidden, and the
	 * combos, start type, UTC and tags show what the selection shares. With one, every field is
	 * filled, and a value whose isNew() is true is drawn gray with its restore button shown.
	 */
	public void SetData()
	{	
		// Gray marks a value whose isNew() is true. The same flag controls the visibility of the
		// restore button next to it.
		Color selCol = Color.GRAY;
		// Fields that only make sense for one flight are enabled only when exactly one is
		// selected.
		jTextField_flightnumber.setEnabled(JFlightlist.flightlist.NumberOfFlightSelected() == 1);
		jXDatePicker1.setEnabled(JFlightlist.flightlist.NumberOfFlightSelected() == 1);
		jTextField_duration.setEnabled(JFlightlist.flightlist.NumberOfFlightSelected() == 1);
		jTextField_Time.setEnabled(JFlightlist.flightlist.NumberOfFlightSelected() == 1);
		jTextField_localTime.setEnabled(JFlightlist.flightlist.NumberOfFlightSelected() == 1);
		jTextField_landheight.setEnabled(JFlightlist.flightlist.NumberOfFlightSelected() == 1);
		jTextField_minvario.setEnabled(JFlightlist.flightlist.NumberOfFlightSelected() == 1);
		jTextField_maxvario.setEnabled(JFlightlist.flightlist.NumberOfFlightSelected() == 1);
		jTextField_maxheight.setEnabled(JFlightlist.flightlist.NumberOfFlightSelected() == 1);
		jTextField_startheight.setEnabled(JFlightlist.flightlist.NumberOfFlightSelected() == 1);
		jTextField_km.setEnabled(JFlightlist.flightlist.NumberOfFlightSelected() == 1);
		jTextField_heightgain.setEnabled(JFlightlist.flightlist.NumberOfFlightSelected() == 1);
		jTextField_heightoverstart.setEnabled(JFlightlist.flightlist.NumberOfFlightSelected() == 1);
		jTextField_avgspeed.setEnabled(JFlightlist.flightlist.NumberOfFlightSelected() == 1);
		jComboBox_OLC.setEnabled(JFlightlist.flightlist.NumberOfFlightSelected() == 1);
		jTextArea_Comments.setEnabled(JFlightlist.flightlist.NumberOfFlightSelected() == 1);
		
		// With nothing selected the panel hides, and neither branch below runs.
		if (JFlightlist.flightlist.NumberOfFlightSelected() < 1)
			setVisible(false);
		
		if (JFlightlist.flightlist.NumberOfFlightSelected() > 1)
		{
			setVisible(true);
			// Inside this branch the condition is always false, so every restore button is hidden.
			jButton_starttime.setVisible(JFlightlist.flightlist.NumberOfFlightSelected() == 1);
			jButton_duration.setVisible(JFlightlist.flightlist.NumberOfFlightSelected() == 1);
			jButton_date.setVisible(JFlightlist.flightlist.NumberOfFlightSelected() == 1);
			jButton_maxheight.setVisible(JFlightlist.flightlist.NumberOfFlightSelected() == 1);
			jButton_startheight.setVisible(JFlightlist.flightlist.NumberOfFlightSelected() == 1);
			jButton_heightgain.setVisible(JFlightlist.flightlist.NumberOfFlightSelected() == 1);
			jButton_pilot.setVisible(JFlightlist.flightlist.NumberOfFlightSelected() == 1);
			jButton_gliderID.setVisible(JFlightlist.flightlist.NumberOfFlightSelected() == 1);
			jButton_glidertyp.setVisible(JFlightlist.flightlist.NumberOfFlightSelected() == 1);
			jButton_compClass.setVisible(JFlightlist.flightlist.NumberOfFlightSelected() == 1);
			jButton_compID.setVisible(JFlightlist.flightlist.NumberOfFlightSelected() == 1);
			jButton_gps.setVisible(JFlightlist.flightlist.NumberOfFlightSelected() == 1);
			jButton_landheight.setVisible(JFlightlist.flightlist.NumberOfFlightSelected() == 1);
			jButton_minmaxvario.setVisible(JFlightlist.flightlist.NumberOfFlightSelected() == 1);
			
			// The per-flight texts are blanked. SaveData's multi-flight branch never reads them,
			// so the blanks overwrite nothing.
			jTextField_flightnumber.setText("");
			jTextField_duration.setText("");
			jTextField_Time.setText("");
			jTextField_localTime.setText("");
			jTextField_landheight.setText("");
			jTextField_minvario.setText("");
			jTextField_maxvario.setText("");
			jTextField_maxheight.setText("");
			jTextField_startheight.setText("");
			jTextField_km.setText("");
			jTextField_heightgain.setText("");
			jTextField_heightoverstart.setText("");
			jTextField_avgspeed.setText("");
			jTextArea_Comments.setText("");
			jComboBox_OLC.removeAllItems();
			
			// The date editor is hidden, and SaveData writes no date in multi-flight mode.
			jXDatePicker1.getEditor().setVisible(false);
		  
			// Shows the UTC correction of GetSelected(), then blanks the field if any selected
			// flight has a different one. A blank field therefore means mixed values, which
			// SaveData leaves untouched.
			jTextField_UTC.setText(String.valueOf(JFlightlist.flightlist.GetSelected().UTCCorrection.Get()));
			  
			  for (int i = 0; i < JFlightlist.flightlist.list.size(); i++)
			  {
			  	if ((JFlightlist.flightlist.list.get(i).IsSelected()) && (!JFlightlist.flightlist.list.get(i).UTCCorrection.Get().toString().equals(jTextField_UTC.getText())))
			  		jTextField_UTC.setText("");
			  }

			  // The combo fills and the start-type selection below run between InitMultiFlight and
			  // DeInitMultiFlight, and the start type is read from flightlist.MultiFlight.
			  JFlightlist.flightlist.InitMultiFlight();
			// -------------------------- alle Tags auf selected ----------------------------------------------------	  
		  for (int i = 0; i < Main.taglist.length; i++)
		  {
		    // Every tag button starts selected and is cleared for any tag missing from at least
		    // one selected flight, so a button shows selected only when all selected flights carry
		    // the tag. The action listeners are detached during the update and reattached
		    // afterwards.
		    jButton_Tags[i].removeActionListener(this);
				jButton_Tags[i].setSelected(true);
		  }
		  for (int nr = 0; nr < JFlightlist.flightlist.list.size(); nr++)
		    if (JFlightlist.flightlist.list.get(nr).IsSelected()) 
		    {
				  for (int i = 0; i < Main.taglist.length; i++)
		      	if (!JFlightlist.flightlist.list.get(nr).taglist.contains(Main.taglist[i]))
		      	{
				      jButton_Tags[i].setSelected(false);
		      	}
		    }
		  for (int i = 0; i < Main.taglist.length; i++)
		    jButton_Tags[i].addActionListener(this);


			  // ------------------------------------> Pilotnamen <---------------------
			  JFlightlist.flightlist.FillComboBoxPilot(jComboBox_pilot);
			  JFlightlist.flightlist.FillComboBoxGliderID(jComboBox_gliderid);
			  JFlightlist.flightlist.FillComboBoxGliderType(jComboBox_glidertype);
			  JFlightlist.flightlist.FillComboBoxCompClass(jComboBox_CompClass);
			  JFlightlist.flightlist.FillComboBoxCompID(jComboBox_compID);
			  JFlightlist.flightlist.FillComboBoxGPS(jComboBox_gps);
			  JFlightlist.flightlist.FillComboBoxSite(jComboBox_site);
			  // The start-place and landing-site lists depend on the site combo's current item, so
			  // the site combo is filled first.
			  JFlightlist.flightlist.FillComboBoxSite2(jComboBox_site2,(String) jComboBox_site.getSelectedItem());
			  JFlightlist.flightlist.FillComboBoxCountry(jComboBox_Country);
			  JFlightlist.flightlist.FillComboBoxLandingSite(jComboBox_LandingSite,(String) jComboBox_site.getSelectedItem());
			  
			  {
			  // All item listeners, this panel included, are removed while the index is set, since
			  // itemStateChanged would otherwise run SaveData in the middle of this refresh. They
			  // are added back in their original order.
			  ItemListener[] listeners = jComboBox_starttype.getItemListeners();
			  for (int i = 0; i < listeners.length; i++)
			  	jComboBox_starttype.removeItemListener(listeners[i]);
			  
			  jComboBox_starttype.setEditable(false);
			  jComboBox_starttype.setSelectedIndex(JFlightlist.flightlist.MultiFlight.starttype);
			  
			  for (int i = 0; i < listeners.length; i++)
			  	jComboBox_starttype.addItemListener(listeners[i]);	
			  }
				JFlightlist.flightlist.DeInitMultiFlight();
				
		}
		
	  if (JFlightlist.flightlist.NumberOfFlightSelected() == 1) 
	  { 
			setVisible(true);
			jXDatePicker1.getEditor().setVisible(true);
			// The buttons that compute from the track are shown only when the flight has
			// logpoints.
			jButton_OLC.setVisible(JFlightlist.flightlist.GetSelected().logpointlist.size() > 0);
			jButton_site.setVisible(JFlightlist.flightlist.GetSelected().logpointlist.size() > 0);
			jButton_UTCorr.setVisible(JFlightlist.flightlist.GetSelected().logpointlist.size() > 0);
			jButton_startlanding.setVisible(JFlightlist.flightlist.GetSelected().logpointlist.size() > 0);
		  
		  // Flugnummer
		  if (JFlightlist.flightlist.GetSelected().flightnumber < 0)
		  	jTextField_flightnumber.setText("G" + String.valueOf(-1*JFlightlist.flightlist.GetSelected().flightnumber));
		  else
		  	jTextField_flightnumber.setText(String.valueOf(JFlightlist.flightlist.GetSelected().flightnumber));
		  
			// UTC Correction hinzu
		  if (JFlightlist.flightlist.GetSelected().UTCCorrection.isNew()) jTextField_UTC.setForeground(selCol);
		  else jTextField_UTC.setForeground(Color.BLACK);
		  // The UTC correction is shown as the string form of its value, which
		  // UTCCorrection.SetTime parses back in SaveData.
		  jTextField_UTC.setText(String.valueOf(JFlightlist.flightlist.GetSelected().UTCCorrection.Get()));
	  	 
	    if (JFlightlist.flightlist.GetSelected().duration.isNew()) jTextField_duration.setForeground(selCol);
	    else jTextField_duration.setForeground(Color.BLACK);
	    jTextField_duration.setText(JFlightlist.flightlist.GetSelected().duration.Get().toString());
	    jButton_duration.setVisible(JFlightlist.flightlist.GetSelected().duration.isNew());
     // -------------- StartTime -------------------------------------
	    if (JFlightlist.flightlist.GetSelected().startTime.isNew()) jTextField_Time.setForeground(selCol);
	    else jTextField_Time.setForeground(Color.BLACK);
		 	jButton_starttime.setVisible(JFlightlist.flightlist.GetSelected().startTime.isNew());
	    jTextField_Time.setText(JFlightlist.flightlist.GetSelected().startTime.Get().toString());
  	  
      // In Lokale Zeit umrechnen
      jTextField_localTime.setText(JFlightlist.flightlist.GetSelected().startTime.Get().add(JFlightlist.flightlist.GetSelected().UTCCorrection.Get()).TimeOfDayString());
	  
	
	    jTextArea_Comments.setText(JFlightlist.flightlist.GetSelected().comment);
			// ----------------------- Landeheight -----------------------------------
	  	if (JFlightlist.flightlist.GetSelected().landingHeight.isNew()) jTextField_landheight.setForeground(selCol);
	  	else jTextField_landheight.setForeground(Color.BLACK);
	  	jTextField_landheight.setText(String.valueOf(JFlightlist.flightlist.GetSelected().landingHeight.Get()));
		  jButton_landheight.setVisible(JFlightlist.flightlist.GetSelected().landingHeight.isNew());
	  	
	    if (JFlightlist.flightlist.GetSelected().minvario.isNew()) jTextField_minvario.setForeground(selCol);
	  	else jTextField_minvario.setForeground(Color.BLACK);
	  	// The varios are stored in tenths, so -25 displays as -2.5.
	  	jTextField_minvario.setText(String.valueOf(JFlightlist.flightlist.GetSelected().minvario.Get()/10.0));
	    
	    if (JFlightlist.flightlist.GetSelected().maxvario.isNew()) jTextField_maxvario.setForeground(selCol);
	  	else jTextField_maxvario.setForeground(Color.BLACK);
	  	jTextField_maxvario.setText(String.valueOf(JFlightlist.flightlist.GetSelected().maxvario.Get()/10.0));
		  // One restore button serves both varios and is shown if either one is new.
		  jButton_minmaxvario.setVisible(JFlightlist.flightlist.GetSelected().minvario.isNew() || JFlightlist.flightlist.GetSelected().maxvario.isNew());
	  	// ----------------------- Max Height -----------------------------------
		  if (JFlightlist.flightlist.GetSelected().maxHeight.isNew()) jTextField_maxheight.setForeground(selCol);
		  else jTextField_maxheight.setForeground(Color.BLACK);
		  jTextField_maxheight.setText(String.valueOf(JFlightlist.flightlist.GetSelected().maxHeight.Get()));
		  jButton_maxheight.setVisible(JFlightlist.flightlist.GetSelected().maxHeight.isNew());
		  // ----------------------- Start Height -----------------------------------
		  if (JFlightlist.flightlist.GetSelected().startHeight.isNew()) jTextField_startheight.setForeground(selCol);
		  else jTextField_startheight.setForeground(Color.BLACK);
		  jTextField_startheight.setText(String.valueOf(JFlightlist.flightlist.GetSelected().startHeight.Get()));
		  jButton_startheight.setVisible(JFlightlist.flightlist.GetSelected().startHeight.isNew());
	  	
	    if (JFlightlist.flightlist.GetSelected().heightgain.isNew()) jTextField_heightgain.setForeground(selCol);
	    else jTextField_heightgain.setForeground(Color.BLACK);
	    jButton_heightgain.setVisible(JFlightlist.flightlist.GetSelected().heightgain.isNew());
	    jTextField_heightgain.setText(String.valueOf(JFlightlist.flightlist.GetSelected().heightgain.Get()));
	    
	    // Height over start is derived here and never saved.
	    jTextField_heightoverstart.setText(String.valueOf(JFlightlist.flightlist.GetSelected().maxHeight.Get() - JFlightlist.flightlist.GetSelected().startHeight.Get()));
	    // Distance is shown in km from FlightDistance[0], which is stored in thousandths, so 45230
	    // displays as 45.23.
	    jTextField_km.setText(String.valueOf(JFlightlist.flightlist.GetSelected().olc.FlightDistance[0] / 1000.0));
	   
	    if (JFlightlist.flightlist.GetSelected().avgspeed.isNew()) jTextField_avgspeed.setForeground(selCol);
	    else jTextField_avgspeed.setForeground(Color.BLACK);
	    //neu rechnen
	    if (JFlightlist.flightlist.GetSelected().olc.category != -1)
	    {
	    	// Average speed is recomputed on every refresh with the formula used by the OLC combo,
	    	// and set to 0 when there is no OLC category.
	    	JFlightlist.flightlist.GetSelected().avgspeed.SetOriginal((int)(JFlightlist.flightlist.GetSelected().olc.FlightDistance[JFlightlist.flightlist.GetSelected().olc.category] / 1000.0 / (JFlightlist.flightlist.GetSelected().duration.Get().GetSeconds() / 3600.0)*100.0));
	    } else JFlightlist.flightlist.GetSelected().avgspeed.SetOriginal(0);
	    jTextField_avgspeed.setText(String.valueOf(JFlightlist.flightlist.GetSelected().avgspeed.Get() / 100.0));
	
	    // The site combos are made editable so their text can differ from the list items; SaveData
	    // reads that text.
	    jComboBox_site.setEditable(true);
	  
	    if (JFlightlist.flightlist.GetSelected().site.isNew()) jComboBox_site.getEditor().getEditorComponent().setForeground(selCol);
	    else jComboBox_site.getEditor().getEditorComponent().setForeground(Color.BLACK);
	    JFlightlist.flightlist.FillComboBoxSite(jComboBox_site);

	    jComboBox_site2.setEditable(true);
	    JFlightlist.flightlist.FillComboBoxSite2(jComboBox_site2,(String) jComboBox_site.getSelectedItem());
	    
		  jComboBox_Country.setEditable(true);
		  JFlightlist.flightlist.FillComboBoxCountry(jComboBox_Country);

		  jComboBox_LandingSite.setEditable(true);
		  JFlightlist.flightlist.FillComboBoxLandingSite(jComboBox_LandingSite,(String) jComboBox_site.getSelectedItem());
		  
		  // ------------------------------------> Pilotnamen <---------------------
	    if (JFlightlist.flightlist.GetSelected().pilot.isNew()) jComboBox_pilot.getEditor().getEditorComponent().setForeground(selCol);
	    else jComboBox_pilot.getEditor().getEditorComponent().setForeground(Color.BLACK);
	    jComboBox_pilot.setEditable(true);
	    jButton_pilot.setVisible(JFlightlist.flightlist.GetSelected().pilot.isNew());
	    JFlightlist.flightlist.FillComboBoxPilot(jComboBox_pilot);
	    
	    if (JFlightlist.flightlist.GetSelected().gliderID.isNew()) jComboBox_gliderid.getEditor().getEditorComponent().setForeground(selCol);
	    else jComboBox_gliderid.getEditor().getEditorComponent().setForeground(Color.BLACK);
	    jComboBox_gliderid.setEditable(true);
	    jButton_gliderID.setVisible(JFlightlist.flightlist.GetSelected().gliderID.isNew());
	    JFlightlist.flightlist.FillComboBoxGliderID(jComboBox_gliderid);
	    
	    if (JFlightlist.flightlist.GetSelected().gliderTyp.isNew()) jComboBox_glidertype.getEditor().getEditorComponent().setForeground(selCol);
	    else jComboBox_glidertype.getEditor().getEditorComponent().setForeground(Color.BLACK);
	    jButton_glidertyp.setVisible(JFlightlist.flightlist.GetSelected().gliderTyp.isNew());
		  jComboBox_glidertype.setEditable(true);
		  JFlightlist.flightlist.FillComboBoxGliderType(jComboBox_glidertype);
	
	    if (JFlightlist.flightlist.GetSelected().competitionClass.isNew()) jComboBox_CompClass.getEditor().getEditorComponent().setForeground(selCol);
	    else jComboBox_CompClass.getEditor().getEditorComponent().setForeground(Color.BLACK);
	    jButton_compClass.setVisible(JFlightlist.flightlist.GetSelected().competitionClass.isNew());
		  jComboBox_CompClass.setEditable(true);
		  JFlightlist.flightlist.FillComboBoxCompClass(jComboBox_CompClass);
	
	    if (JFlightlist.flightlist.GetSelected().competitionID.isNew()) jComboBox_compID.getEditor().getEditorComponent().setForeground(selCol);
	    else jComboBox_compID.getEditor().getEditorComponent().setForeground(Color.BLACK);
	    jButton_compID.setVisible(JFlightlist.flightlist.GetSelected().competitionID.isNew());
		  jComboBox_compID.setEditable(true);
		  JFlightlist.flightlist.FillComboBoxCompID(jComboBox_compID);
	
	    if (JFlightlist.flightlist.GetSelected().manufacturerGps.isNew()) jComboBox_gps.getEditor().getEditorComponent().setForeground(selCol);
	    else jComboBox_gps.getEditor().getEditorComponent().setForeground(Color.BLACK);
	    jComboBox_gps.setEditable(true);
	    jButton_gps.setVisible(JFlightlist.flightlist.GetSelected().manufacturerGps.isNew());
		  JFlightlist.flightlist.FillComboBoxGPS(jComboBox_gps);
		  
		  // --------------------------------------> StartTyp
		  {
		  ItemListener[] listeners = jComboBox_starttype.getItemListeners();
		  for (int i = 0; i < listeners.length; i++)
		  	jComboBox_starttype.removeItemListener(listeners[i]);
		  
		  jComboBox_starttype.setEditable(false);
		  // Same listener removal as in the multi-flight branch.
		  jComboBox_starttype.setSelectedIndex(JFlightlist.flightlist.GetSelected().starttype);
		  
		  for (int i = 0; i < listeners.length; i++)
		  	jComboBox_starttype.addItemListener(listeners[i]);
		  }
	
	  	jComboBox_OLC.setEditable(false);
	    // The OLC combo is emptied and, only when the flight has an OLC category, refilled with
	    // the three icons. The set flag in its subclass decides which of the resulting events
	    // count.
	    jComboBox_OLC.removeAllItems();
	    
	    if (JFlightlist.flightlist.GetSelected().olc.category >= 0)
	    {
	      // With an OLC result the manual km field is hidden. Without one, the km field is shown
	      // and the OLC combo stays empty and disabled, so its selected index reads -1 in
	      // SaveData.
	      jTextField_km.setEnabled(false);
	      jTextField_km.setVisible(false);
	      jLabel_km.setVisible(false);
	      jComboBox_OLC.setEnabled(true);
	      // Descriptions carry points and distance, both divided by 1000; for example, 1234567
	      // points and 45230 distance give "1234.567 pts / 45.23 km".
	      icon_olc[0].setDescription(JFlightlist.flightlist.GetSelected().olc.FlightPoints[0] / 1000.0 + " pts / " + JFlightlist.flightlist.GetSelected().olc.FlightDistance[0] / 1000.0 + " km");
	      icon_olc[1].setDescription(JFlightlist.flightlist.GetSelected().olc.FlightPoints[1] / 1000.0 + " pts / " + JFlightlist.flightlist.GetSelected().olc.FlightDistance[1] / 1000.0 + " km");
	      icon_olc[2].setDescription(JFlightlist.flightlist.GetSelected().olc.FlightPoints[2] / 1000.0 + " pts / " + JFlightlist.flightlist.GetSelected().olc.FlightDistance[2] / 1000.0 + " km");
	      jComboBox_OLC.addItem(icon_olc[0]);
	      jComboBox_OLC.addItem(icon_olc[1]);
	      jComboBox_OLC.addItem(icon_olc[2]);
	      // Selecting the stored category can fire a SELECTED event that the combo's override
	      // processes, recomputing the average speed once more.
	      jComboBox_OLC.setSelectedIndex(JFlightlist.flightlist.GetSelected().olc.category);
	      jComboBox_OLC.setEnabled(true);
	    }
	    else
	    {
	    	jComboBox_OLC.setEnabled(false);
	      jTextField_km.setVisible(true);
	      jLabel_km.setVisible(true);
	      jTextField_km.setEnabled(true); 
	    }
	    
	    	    
			// ----------------------- Comment wird gesetzt -----------------------------------
	    jTextArea_Comments.setText(JFlightlist.flightlist.GetSelected().comment);
			// Moves the caret to the start so a long comment is shown from its top. keyReleased
			// restores the caret afterwards when Enter was typed in the comment.
			jTextArea_Comments.setCaretPosition(0);

			{
		  // -------------- Neues Date setzen ---------------------
		  JFlightDate mydate = JFlightlist.flightlist.GetSelected().GetDateUTCCorrected();
		  // GregorianCalendar months run from 0 and JFlightDate months from 1, hence the minus
		  // one: month 7 becomes Calendar month 6, July. The property listener is detached around
		  // setDate so this refresh does not trigger SaveData.
		  GregorianCalendar dat = new GregorianCalendar(mydate.year,mydate.month - 1,mydate.day);
		  jXDatePicker1.removePropertyChangeListener(this);
		  jXDatePicker1.setDate(dat.getTime());
		  jXDatePicker1.addPropertyChangeListener(this);
			jButton_date.setVisible(JFlightlist.flightlist.GetSelected().date.isNew());
	
	    if (JFlightlist.flightlist.GetSelected().date.isNew()) 
	    	jXDatePicker1.getEditor().setForeground(selCol);
	    else 
	    	jXDatePicker1.getEditor().setForeground(Color.BLACK);
	    }
	    
	    // -------------------------- Tags ------
	    for (int i = 0; i < Main.taglist.length; i++)
	    {
				// For a single flight, every tag button is cleared and then selected for each tag
				// found in the flight's taglist. Tags not in Main.taglist have no button and are
				// ignored.
				jButton_Tags[i].removeActionListener(this);
				jButton_Tags[i].setSelected(false);
	    }
			
	    for (int j = 0; j < JFlightlist.flightlist.GetSelected().taglist.size(); j++)
	      for (int i = 0; i < Main.taglist.length; i++)
	      	if (JFlightlist.flightlist.GetSelected().taglist.get(j).equals(Main.taglist[i]))
	      	{
				    jButton_Tags[i].setSelected(true);
	      	}
	    
	    for (int i = 0; i < Main.taglist.length; i++)
	      jButton_Tags[i].addActionListener(this);
		}
	
	}

	/**
	 * Copies widget contents into the selected flight or flights. It adds one to datachanged for
	 * each field that differs and passes the total to JFlightDataContainer.AddChanges at the end.
	 * The steps run in a fixed order inside one try block. A field that fails to parse, such as an
	 * empty or non-numeric height, throws; the remaining steps are skipped and only a warning is
	 * logged. Changes made before the failure stay applied and are still counted.
	 */
	public void SaveData()
	{
		Integer datachanged = 0;
		try
	  {
		  if (JFlightlist.flightlist.NumberOfFlightSelected() == 1) 
		  { 
			  // "G12" becomes "-12" and parses to -12, matching how SetData displays negative
			  // numbers. Any other non-numeric text throws here, before any other field is saved.
			  int neu = Integer.valueOf(jTextField_flightnumber.getText().replace("G","-")).intValue();
			 
			  // The new number goes through ChangeFlightnumber and is not counted in datachanged.
			  JFlightlist.flightlist.ChangeFlightnumber(neu);
			  
			  // -------------- Pilot Korrektur ---------------------		  
		  if (JFlightlist.flightlist.GetSelected().pilot.Set((String) jComboBox_pilot.getEditor().getItem())) datachanged++;
		  // Set returns true only when the value changed, and each true adds one to the count.
		  if (JFlightlist.flightlist.GetSelected().site.Set((String) jComboBox_site.getEditor().getItem())) datachanged++;
		  if (JFlightlist.flightlist.GetSelected().startplatz.equals((String) jComboBox_site2.getEditor().getItem()) == false)
		  {
		  	JFlightlist.flightlist.GetSelected().startplatz = (String) jComboBox_site2.getEditor().getItem();
		  	datachanged++;
		  	// take the heights from the matching waypoint
		  	if (Main.WayPointTable.WayPointlist.wplist != null && JFlightlist.flightlist.GetSelected().igcinfo == -1) 
		  		for (int j = 0; j < Main.WayPointTable.WayPointlist.wplist.size(); j++)
		  	    if (JFlightlist.flightlist.GetSelected().startplatz.contains(Main.WayPointTable.WayPointlist.wplist.get(j).description))
		  	    {
		  	    	// Any waypoint whose description appears inside the start-place text supplies
		  	    	// its height, truncated to int, to the start-height and max-height fields;
		  	    	// with several matches the last one wins. This happens only when igcinfo is -1
		  	    	// and a waypoint list is loaded. Both fields are parsed further down in this
		  	    	// same call, so the heights reach the model in this save.
		  	    	int height = (int)Main.WayPointTable.WayPointlist.wplist.get(j).height;
		  	    	jTextField_startheight.setText(String.valueOf(height));
		  	    	jTextField_maxheight.setText(String.valueOf(height));
		  	    }  
		  }
		  if (JFlightlist.flightlist.GetSelected().country.equals((String) jComboBox_Country.getEditor().getItem()) == false)
		  {
		  	JFlightlist.flightlist.GetSelected().country = (String) jComboBox_Country.getEditor().getItem();
		  	datachanged++;
		  }
		  if (JFlightlist.flightlist.GetSelected().landingsite.equals((String) jComboBox_LandingSite.getEditor().getItem()) == false)
		  {
		  	JFlightlist.flightlist.GetSelected().landingsite = (String) jComboBox_LandingSite.getEditor().getItem();
		  	
		  	if (Main.WayPointTable.WayPointlist.wplist != null && JFlightlist.flightlist.GetSelected().igcinfo == -1) 
		  		for (int j = 0; j < Main.WayPointTable.WayPointlist.wplist.size(); j++)
		  	    if (JFlightlist.flightlist.GetSelected().landingsite.contains(Main.WayPointTable.WayPointlist.wplist.get(j).description))
		  	    {
		  	    	// The same lookup for the landing site fills only the landing-height field,
		  	    	// which is also parsed later in this call.
		  	    	int height = (int)Main.WayPointTable.WayPointlist.wplist.get(j).height;
		  	    	jTextField_landheight.setText(String.valueOf(height));
		  	    }  
		  	datachanged++;
		  }
		  
		  if (JFlightlist.flightlist.GetSelected().gliderID.Set((String) jComboBox_gliderid.getEditor().getItem())) datachanged++;
		  if (JFlightlist.flightlist.GetSelected().gliderTyp.Set((String) jComboBox_glidertype.getEditor().getItem())) datachanged++;
		  if (JFlightlist.flightlist.GetSelected().competitionClass.Set((String) jComboBox_CompClass.getEditor().getItem())) datachanged++;
		  if (JFlightlist.flightlist.GetSelected().competitionID.Set((String) jComboBox_compID.getEditor().getItem())) datachanged++;
		  if (JFlightlist.flightlist.GetSelected().manufacturerGps.Set((String) jComboBox_gps.getEditor().getItem())) datachanged++;
		  
		  // -------------- Comment Korrektur ---------------------
		  if (JFlightlist.flightlist.GetSelected().comment.equals(jTextArea_Comments.getText()) == false) 
		  {
		  	JFlightlist.flightlist.GetSelected().comment = jTextArea_Comments.getText();
		    datachanged++;
		  }
		  
		  // The km text is compared in thousandths after a comma is turned into a dot, so "12,5"
		  // gives 12500.
		  if (JFlightlist.flightlist.GetSelected().olc.FlightDistance[0] != Math.round(Float.valueOf(jTextField_km.getText().replace(',','.')).floatValue() * 1000.0f))
		  {
		  	JFlightlist.flightlist.GetSelected().olc.FlightDistance[0] = Math.round(Float.valueOf(jTextField_km.getText().replace(',','.')).floatValue() * 1000.0f);
		  	datachanged++;
		  }
		  
		  // -------------- Heighen Korrektur ---------------------
	    if (JFlightlist.flightlist.GetSelected().startHeight.Set(Integer.valueOf(jTextField_startheight.getText()).intValue())) datachanged++;
	    if (JFlightlist.flightlist.GetSelected().maxHeight.Set(Integer.valueOf(jTextField_maxheight.getText()).intValue())) datachanged++;
	    if (JFlightlist.flightlist.GetSelected().landingHeight.Set(Integer.valueOf(jTextField_landheight.getText()).intValue())) datachanged++;
	    if (JFlightlist.flightlist.GetSelected().minvario.Set(Math.round(Float.valueOf(jTextField_minvario.getText().replace(',','.')).floatValue() * 10f))) datachanged++;
	    if (JFlightlist.flightlist.GetSelected().maxvario.Set(Math.round(Float.valueOf(jTextField_maxvario.getText().replace(',','.')).floatValue() * 10f))) datachanged++;
	    if (JFlightlist.flightlist.GetSelected().heightgain.Set(Integer.valueOf(jTextField_heightgain.getText()).intValue())) datachanged++;
	    
		  // -------------- StartType Korrektur ---------------------
		  if (JFlightlist.flightlist.GetSelected().starttype != jComboBox_starttype.getSelectedIndex())
		  {
		  	JFlightlist.flightlist.GetSelected().starttype = jComboBox_starttype.getSelectedIndex();
		    datachanged++;
		  }
		  
			// ---------------------- OLC vorhanden -------------------------
		 if (JFlightlist.flightlist.GetSelected().olc.category != jComboBox_OLC.getSelectedIndex())
		 {
		 	// The OLC category is the combo's selected index, which is -1 when the combo is empty
		 	// because the flight has no OLC result.
		 	JFlightlist.flightlist.GetSelected().olc.category = jComboBox_OLC.getSelectedIndex();
		    datachanged++;
		 }
		 
        if (JFlightlist.flightlist.GetSelected().olc.category != -1)
        {
        	// Average speed is recomputed with the formula shown at the OLC combo, using the
        	// duration as stored before this save reads the time fields below. A true result from
        	// SetOriginal adds one change.
        	if (JFlightlist.flightlist.GetSelected().avgspeed.SetOriginal((int)(JFlightlist.flightlist.GetSelected().olc.FlightDistance[JFlightlist.flightlist.GetSelected().olc.category] / 1000.0 / (JFlightlist.flightlist.GetSelected().duration.Get().GetSeconds() / 3600.0)*100.0))) datachanged++;
        }
        else 
        {
        	if (JFlightlist.flightlist.GetSelected().avgspeed.SetOriginal(0)) datachanged++;
        }		
		 
		 // StartTime und Duration wurden geändert
		 boolean timechanged = false;
		 // Duration and start time go through SetTime, which returns true on change. Either change
		 // triggers a height-gain recomputation.
		 if (JFlightlist.flightlist.GetSelected().duration.SetTime(jTextField_duration.getText())) 
		 {
			  datachanged++;
			  timechanged = true;
		 }
		 if (JFlightlist.flightlist.GetSelected().startTime.SetTime(jTextField_Time.getText())) 
		 {
			  datachanged++;
			  timechanged = true;
		 }
		 
		 if (timechanged)
		 {
    	// Height gain was already parsed from its field above, before this recomputation. The
    	// field is then refreshed with the new value, its colour and its restore button.
    	JFlightlist.flightlist.GetSelected().DetermineHeightGain();
		  
      if (JFlightlist.flightlist.GetSelected().heightgain.isNew()) jTextField_heightgain.setForeground(Color.GRAY);
      else jTextField_heightgain.setForeground(Color.BLACK);
      jButton_heightgain.setVisible(JFlightlist.flightlist.GetSelected().heightgain.isNew());
      jTextField_heightgain.setText(String.valueOf(JFlightlist.flightlist.GetSelected().heightgain.Get()));
		 }
		  
			// A changed UTC correction moves the local time and the UTC-corrected date, so both
			// displays are refreshed. The date picker's listener is detached so setDate does not
			// call SaveData again.
			if (JFlightlist.flightlist.GetSelected().UTCCorrection.SetTime(jTextField_UTC.getText())) 
	    {
	    	jTextField_localTime.setText(JFlightlist.flightlist.GetSelected().startTime.Get().add(JFlightlist.flightlist.GetSelected().UTCCorrection.Get()).TimeOfDayString());
	      JFlightDate mydate = JFlightlist.flightlist.GetSelected().GetDateUTCCorrected();
	      GregorianCalendar dat = new GregorianCalendar(mydate.year,mydate.month - 1,mydate.day);
	      jXDatePicker1.removePropertyChangeListener(this);
	      jXDatePicker1.setDate(dat.getTime());
          jXDatePicker1.addPropertyChangeListener(this);
		  	datachanged++;
	    } 
		  
		  // ------------------------------ Neues Date setzen --------------------
	    GregorianCalendar calendar = new GregorianCalendar();
	    // Reads the picker back, adding one to the Calendar month; a null date leaves the date
	    // unchanged. When the UTC step above has just set the picker, this passes the same date
	    // back.
	    if (jXDatePicker1.getDate() != null)
	    {
		    calendar.setTime(jXDatePicker1.getDate());
		    JFlightDate mydate = new JFlightDate(calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH) + 1,calendar.get(Calendar.DAY_OF_MONTH));
		    
		    if (JFlightlist.flightlist.GetSelected().SetDateUTCCorrected(mydate))
		    	datachanged++;
		  }
	    

		  // ---------------- Neue Tags setzen
		  for (int i = 0; i < Main.taglist.length; i++)
		  {
		    // Syncs tags both ways: a selected button adds its tag if missing, and an unselected
		    // one removes it if present.
		    if ((jButton_Tags[i].isSelected()) && (!JFlightlist.flightlist.GetSelected().taglist.contains(Main.taglist[i])))
		    {
		    	JFlightlist.flightlist.GetSelected().taglist.add(Main.taglist[i]);
		    	datachanged++;
		    }
		    if ((!jButton_Tags[i].isSelected()) && JFlightlist.flightlist.GetSelected().taglist.contains(Main.taglist[i]))
		    {
		    	JFlightlist.flightlist.GetSelected().taglist.remove(Main.taglist[i]);
		    	datachanged++;
		    }
		  }
	  }
		  // Multiple flights
		  if (JFlightlist.flightlist.NumberOfFlightSelected() > 1) 
		  {
		    // Multi-flight mode writes a shared value only when the combo has a selected item or
		    // non-empty editor text; a blank combo leaves each flight's own value. Every flight
		    // whose value changes adds one, so typing a pilot name that differs from all three
		    // selected flights counts 3.
		    if ((jComboBox_pilot.getSelectedIndex() >= 0) || (((String) jComboBox_pilot.getEditor().getItem()).equals("") == false))
		    	for (int i = 0; i < JFlightlist.flightlist.list.size(); i++)
		        if ((JFlightlist.flightlist.list.get(i).IsSelected()) && JFlightlist.flightlist.list.get(i).pilot.Set((String) jComboBox_pilot.getEditor().getItem())) datachanged++;
		 
		    if ((jComboBox_gliderid.getSelectedIndex() >= 0) || (((String) jComboBox_gliderid.getEditor().getItem()).equals("") == false))
		    	for (int i = 0; i < JFlightlist.flightlist.list.size(); i++)
		        if ((JFlightlist.flightlist.list.get(i).IsSelected()) && (JFlightlist.flightlist.list.get(i).gliderID.Set((String) jComboBox_gliderid.getEditor().getItem()))) datachanged++;
		    
		    if ((jComboBox_glidertype.getSelectedIndex() >= 0) || (((String) jComboBox_glidertype.getEditor().getItem()).equals("") == false))
		    	for (int i = 0; i < JFlightlist.flightlist.list.size(); i++)
		        if ((JFlightlist.flightlist.list.get(i).IsSelected()) && (JFlightlist.flightlist.list.get(i).gliderTyp.Set((String) jComboBox_glidertype.getEditor().getItem()))) datachanged++;
		    
		    if ((jComboBox_CompClass.getSelectedIndex() >= 0) || (((String) jComboBox_CompClass.getEditor().getItem()).equals("") == false))
		    	for (int i = 0; i < JFlightlist.flightlist.list.size(); i++)
		        if ((JFlightlist.flightlist.list.get(i).IsSelected()) && (JFlightlist.flightlist.list.get(i).competitionClass.Set((String) jComboBox_CompClass.getEditor().getItem()))) datachanged++;
		    
		    if ((jComboBox_compID.getSelectedIndex() >= 0) || (((String) jComboBox_compID.getEditor().getItem()).equals("") == false))
		    	for (int i = 0; i < JFlightlist.flightlist.list.size(); i++)
		        if ((JFlightlist.flightlist.list.get(i).IsSelected()) && (JFlightlist.flightlist.list.get(i).competitionID.Set((String) jComboBox_compID.getEditor().getItem()))) datachanged++;
		    
		    if ((jComboBox_gps.getSelectedIndex() >= 0) || (((String) jComboBox_gps.getEditor().getItem()).equals("") == false))
		    	for (int i = 0; i < JFlightlist.flightlist.list.size(); i++)
		         if ((JFlightlist.flightlist.list.get(i).IsSelected()) && (JFlightlist.flightlist.list.get(i).manufacturerGps.Set((String) jComboBox_gps.getEditor().getItem()))) datachanged++;
		 
		    if ((jComboBox_site.getSelectedIndex() >= 0) || (((String) jComboBox_site.getEditor().getItem()).equals("") == false))
		    	for (int i = 0; i < JFlightlist.flightlist.list.size(); i++)
		        if ((JFlightlist.flightlist.list.get(i).IsSelected()) && (JFlightlist.flightlist.list.get(i).site.Set((String) jComboBox_site.getEditor().getItem()))) datachanged++;
		 
		    if ((jComboBox_site2.getSelectedIndex() >= 0) || (((String) jComboBox_site2.getEditor().getItem()).equals("") == false))
		    	for (int i = 0; i < JFlightlist.flightlist.list.size(); i++)
		        if ((JFlightlist.flightlist.list.get(i).IsSelected()) && (JFlightlist.flightlist.list.get(i).startplatz.equals((String) jComboBox_site2.getEditor().getItem()) == false))
		    	  {
			  	    // The start place is copied to each selected flight whose value differs. A
			  	    // matching waypoint's height is set straight into startHeight and maxHeight,
			  	    // again only for flights with igcinfo -1. These height changes are not counted
			  	    // separately.
			  	    JFlightlist.flightlist.list.get(i).startplatz = (String) jComboBox_site2.getEditor().getItem();
			  	    
			  	    // take the heights from the matching waypoint
					  	if (Main.WayPointTable.WayPointlist.wplist != null) 
					  		for (int j = 0; j < Main.WayPointTable.WayPointlist.wplist.size(); j++)
					  	    if ((JFlightlist.flightlist.list.get(i).startplatz.contains(Main.WayPointTable.WayPointlist.wplist.get(j).description)) && (JFlightlist.flightlist.list.get(i).igcinfo == -1)) 
					  	    {
					  	    	int height = (int)Main.WayPointTable.WayPointlist.wplist.get(j).height;
					  	    	JFlightlist.flightlist.list.get(i).startHeight.Set(height);
					  	    	JFlightlist.flightlist.list.get(i).maxHeight.Set(height);
					  	    } 
					  	    
					  	datachanged++;
			  	  }  
		  
		    if ((jComboBox_LandingSite.getSelectedIndex() >= 0) || (((String) jComboBox_LandingSite.getEditor().getItem()).equals("") == false)) 
		    	for (int i = 0; i < JFlightlist.flightlist.list.size(); i++)
		        if ((JFlightlist.flightlist.list.get(i).IsSelected()) && (JFlightlist.flightlist.list.get(i).landingsite.equals((String) jComboBox_LandingSite.getEditor().getItem()) == false))
		        {
		  	    // The landing site and landing height are handled the same way.
		  	    JFlightlist.flightlist.list.get(i).landingsite = (String) jComboBox_LandingSite.getEditor().getItem();
		  	    
					  	if (Main.WayPointTable.WayPointlist.wplist != null) 
					  		for (int j = 0; j < Main.WayPointTable.WayPointlist.wplist.size(); j++)
					  	    if ((JFlightlist.flightlist.list.get(i).landingsite.contains(Main.WayPointTable.WayPointlist.wplist.get(j).description)) && (JFlightlist.flightlist.list.get(i).igcinfo == -1)) 
					  	    {
					  	    	int height = (int)Main.WayPointTable.WayPointlist.wplist.get(j).height;
					  	    	JFlightlist.flightlist.list.get(i).landingHeight.Set(height);
					  	    }  	    
		        datachanged++;
		  	  }
		    
		    if ((jComboBox_Country.getSelectedIndex() >= 0) || (((String) jComboBox_Country.getEditor().getItem()).equals("") == false)) 
		    	for (int i = 0; i < JFlightlist.flightlist.list.size(); i++)
		        if ((JFlightlist.flightlist.list.get(i).IsSelected()) && (JFlightlist.flightlist.list.get(i).country.equals((String) jComboBox_Country.getEditor().getItem()) == false))
		        {
		  	    JFlightlist.flightlist.list.get(i).country = (String) jComboBox_Country.getEditor().getItem();
		            datachanged++;
		  	  }
		    
		    // The start-type combo has no text, so any selected index is applied to every selected
		    // flight.
		    if (jComboBox_starttype.getSelectedIndex() >= 0) 
		    	for (int i = 0; i < JFlightlist.flightlist.list.size(); i++)
		        if ((JFlightlist.flightlist.list.get(i).IsSelected()) && (JFlightlist.flightlist.list.get(i).starttype != jComboBox_starttype.getSelectedIndex()))
		        {
		  	    JFlightlist.flightlist.list.get(i).starttype = jComboBox_starttype.getSelectedIndex();
		        datachanged++;
		  	  }
		    
		    // A blank UTC field, which SetData shows when the flights differ, leaves each flight's
		    // correction as it is.
		    if (!jTextField_UTC.getText().equals(""))
		    	for (int i = 0; i < JFlightlist.flightlist.list.size(); i++)
		        if ((JFlightlist.flightlist.list.get(i).IsSelected()) && (JFlightlist.flightlist.list.get(i).UTCCorrection.SetTime(jTextField_UTC.getText())))
		        	datachanged++;
		    
		    // Tags
		    for (int j = 0; j < Main.taglist.length; j++)
		    {
		    	// remove_tag stays true unless the button is unselected and some selected flight
		    	// lacks the tag. SetData shows a tag unselected whenever any flight lacks it, so a
		    	// mixed tag is never stripped: with the tag on two of three flights, the third
		    	// lacks it, remove_tag becomes false and both keep it.
		    	boolean remove_tag = true;
			    	if (jButton_Tags[j].isSelected() == false)
			    		for (int i = 0; i < JFlightlist.flightlist.list.size(); i++)
			        if ((JFlightlist.flightlist.list.get(i).IsSelected()) && (JFlightlist.flightlist.list.get(i).taglist.contains(Main.taglist[j]) == false))
			        {
			        	remove_tag = false;
			        	break;
			        }
		    	
		    	for (int i = 0; i < JFlightlist.flightlist.list.size(); i++)
		        if (JFlightlist.flightlist.list.get(i).IsSelected())
		        {
							  if ((jButton_Tags[j].isSelected()) && (JFlightlist.flightlist.list.get(i).taglist.contains(Main.taglist[j]) == false))
							  {
							    JFlightlist.flightlist.list.get(i).taglist.add(Main.taglist[j]);
							    datachanged++;
							  }
							  if ((jButton_Tags[j].isSelected() == false) && JFlightlist.flightlist.list.get(i).taglist.contains(Main.taglist[j]) && remove_tag)
							  {
							    JFlightlist.flightlist.list.get(i).taglist.remove(Main.taglist[j]);
							    datachanged++;
							  }
				    }
		    }
		  }    
	  }
		catch (Exception ex)
		{ 
			// Parse errors end here, and the steps after the failing one are not run.
			JLogger.log.warn("### Error in SaveData " + ex); 
		}
		// Runs even after an exception, so changes made before it are still reported.
		if (datachanged > 0)
			JFlightDataContainer.AddChanges(datachanged);
	}

	/**
	 * Places c in cont at grid cell (x, y), spanning width by height cells and filling its cell in
	 * both directions. It uses the given weights and insets of 1 pixel at top and bottom, with
	 * left and right as given.
	 */
	static void addComponent(Container cont,GridBagLayout gbl,Component c,int x,int y,int width,int height,double weightx,double weighty,int left,int right) 
	  {
	    GridBagConstraints gbc = new GridBagConstraints();
	    gbc.fill = GridBagConstraints.BOTH;
	    gbc.gridx = x; gbc.gridy = y;
	    gbc.gridwidth = width; gbc.gridheight = height;
	    gbc.weightx = weightx; gbc.weighty = weighty;
	    
	    gbc.insets = new Insets(1,left,1,right);
	    
	    gbl.setConstraints(c, gbc);
	    cont.add(c);
	  }
	  
	/**
	 * Works like the shorter overload plus ipadx, which adds minimalwidthx pixels to the
	 * component's minimum width.
	 */
	static void addComponent(Container cont,GridBagLayout gbl,Component c,int x,int y,int width,int height,
			   double weightx,double weighty,int left,int right,int minimalwidthx) 
	{
	    GridBagConstraints gbc = new GridBagConstraints();
	    gbc.fill = GridBagConstraints.BOTH;
	    gbc.gridx = x; gbc.gridy = y;
	    gbc.gridwidth = width; gbc.gridheight = height;
	    gbc.weightx = weightx; gbc.weighty = weighty;
	    gbc.ipadx = minimalwidthx;
	    gbc.insets = new Insets(1,left,1,right);
	    
	    gbl.setConstraints(c, gbc);
	    cont.add(c);
	  }
	
	
	}
