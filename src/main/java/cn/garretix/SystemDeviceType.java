/*
 * Camera choices; getCppDeviceIndex gives each constant's integer for native code, which is -1 for
 * Unknown.
 */
package cn.garretix;

public enum SystemDeviceType
{
	Unknown(-1),
	FrontCamera(0),
	BackCamera(1);

	private int mCppEnumValue = -1;
	SystemDeviceType(int cppEnumValue)
	{
		mCppEnumValue = cppEnumValue;
	}

	public final int getCppDeviceIndex()
	{
		return mCppEnumValue;
	}
}
