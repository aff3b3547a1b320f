/*
 * Numeric codes identifying each kind of message exchanged through the message client; every
 * constant carries a fixed int that getId returns and MessageConnection places on outgoing
 * messages.
 */
package com.mibenia.arscan.garretix;

public enum MessageID {
	FoundTarget(100),
	LoadTarget(101),
	LoadedTarget(102),
	ModelAnimFinish(103),
	ClickModelCallBack(104),
	ModelCenter(105),
	CameraReversal(106),
	VerticalScreenSwitching(107),

	TestSendIDOne(200),
	TestSendIDTow(201),
	TestSendIDTri(202),
	TestReceiveIDOne(400),
	TestReceiveIDTow(401),
	TestReceiveIDTri(402),
	SwitchCamera(1000),
	//音乐
	SwitchMusic(1050),
	hideMode(1060),
	sendCrsValues(1001),
	testMessage(1010),
	scanSuccess(1061),
	canClickBack(1100),
	Test(704),

	;
	private int id;

	public int getId() {
		return id;
	}

	private MessageID(int id) {
		this.id = id;
	}
}
