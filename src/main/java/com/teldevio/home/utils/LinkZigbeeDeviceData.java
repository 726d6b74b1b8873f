package com.teldevio.home.utils;

import android.content.Context;

import com.teldevio.home.R;
import com.teldevio.home.spriteData.ProductType;

/**
 * all of the data of adding a zigbee valve, such as the string, belonging scene of this page and
 * the image which should be displayed.
 */
public class LinkZigbeeDeviceData {
	
	// The steps to add Zigbee devices.
	public enum LinkStep{
		/**
		 * Numbering skips 2, so valueOf(2) gives null like any other unlisted number.
		 */
		beginToLinkEndDevice(1),
		checkHubStatus(3),
		openHubNetwork(4),
		restartEndDevice(5),
		confirmAddEndDevice(6);
		
		private int value = 0;  
		  
	    private LinkStep(int value) {    //  must be private
	        this.value = value;  
	    }  
	    public int toValue() {return value; }  
	  
	    /**
	     * Returns null for any value but 1, 3, 4, 5 or 6; this overloads the built-in
	     * valueOf(String).
	     */
	    public static LinkStep valueOf(int value) {
	        switch (value) {  
	        case 1:  
	            return beginToLinkEndDevice;  
	        case 3:  
	            return checkHubStatus;  
	        case 4:  
	            return openHubNetwork;
	        case 5:  
	            return restartEndDevice;
	        case 6:  
	            return confirmAddEndDevice;
	        default:  
	            return null;  
	        }  
	    }
		
	}

	// The type of hub linked end device.
	public enum LinkType{
		linkZigbeeDeviceToHub
	}

	Context context;
	private String viewText;// The string under the image in the page.
	private String helpText = "";// The text in the help dialog.
	int installImage;// The image shown in the middle of the page.
	private String dvPage;// The index of this page.

	/**
	 *
	 * @param productType the type of the product in the page
	 * @param linkType the type of the hub we should add the end device to
	 * @param step the step we set up in the current device
	 * @param context
	 */
	public void init(ProductType productType, LinkType linkType, int step, Context context)
	{
		// Stored first because the init helpers read it.
		this.context = context;
		LinkStep linkStep = LinkStep.valueOf(step);
		// Only helpText is reset; viewText and installImage keep earlier values in any case that
		// does not set them, e.g. openHubNetwork keeps the previous text.
		helpText = "";
		// step must map to a LinkStep; a null from valueOf makes this switch throw
		// NullPointerException.
		switch (linkStep){
			case restartEndDevice:
				initRestart(productType);
				dvPage = context.getResources().getString(R.string.installationStep4Of5);
				break;
			case confirmAddEndDevice:
				initConfirm(productType);
				dvPage = context.getResources().getString(R.string.installationStep5Of5);
				break;
			case beginToLinkEndDevice:
				initBegin(productType);
				// The first step carries no step label; the others are numbered 2 to 5 of 5.
				dvPage = "";
				break;
			case checkHubStatus:
				viewText = context.getResources().getString(R.string.installationZigbeeValveCheckHubInstruction);
				installImage = R.drawable.link_zigbee_device_check;
				dvPage = context.getResources().getString(R.string.installationStep2Of5);
				break;
			case openHubNetwork:
				installImage = R.drawable.hub_open_network_transition;
				dvPage = context.getResources().getString(R.string.installationStep3Of5);
				break;
			default:
				break;
		}
		
	}

	public String getHelpText(){
		return helpText;
	}
	
	/**
	 * 
	 * @param productType the enum constant of product type
	 */
	private void initBegin(ProductType productType){
		switch (productType){
			case ZIGBEEVALVE:
				viewText = context.getResources().getString(R.string.installationZigbeeValveBeginInstruction);
				installImage = R.drawable.link_zigbee_valve_begin;
				break;
			case ZIGBEESENSOR:
				viewText = context.getResources().getString(R.string.installationZigbeeSensorBeginInstruction);
				installImage = R.drawable.link_zigbee_sensor_begin;
				break;
			default:
				break;
		}
	}

	/**
	 *
	 * @param productType the enum constant of product type
	 */
	private void initRestart(ProductType productType){
		switch (productType){
			case ZIGBEEVALVE:
				viewText = context.getResources().getString(R.string.installationZigbeeValveHandleInstruction);
				installImage = R.drawable.zigbee_valve_restarted_transition;
				// Only the valve gets help text; for a sensor it stays the empty string set in
				// init.
				helpText = context.getResources().getString(R.string.installationZigbeeValveHandleHelp);
				break;
			case ZIGBEESENSOR:
				viewText = context.getResources().getString(R.string.installationZigbeeSensorHandleInstruction);
				installImage = R.drawable.zigbee_sensor_restarted_transition;
				break;
			default:
				break;
		}
	}

	/**
	 *
	 * @param productType the enum constant of product type
	 */
	private void initConfirm(ProductType productType){
		switch (productType){
			case ZIGBEEVALVE:
				installImage = R.drawable.zigbee_valve_confirm_transition;
				viewText = context.getResources().getString(R.string.installationZigbeeValveConfirmInstruction);
				break;
			case ZIGBEESENSOR:
				installImage = R.drawable.zigbee_sensor_confirm_transition;
				viewText = context.getResources().getString(R.string.installationZigbeeSensorConfirmInstruction);
				break;
			default:
				break;
		}
	}

	public String getViewText(){
		return viewText;
	}
	
	public String getDvPage(){
		return dvPage;
	}

	public int getInstallImage(){
		return installImage;
	}
	
	/**
	 * Overwritten by the next init for any step that sets viewText.
	 */
	public void setTitle(String title){
		viewText = title;
	}
}
