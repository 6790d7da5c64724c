/*
 * Reads fields of the current reply in m_Buffer, stored as fid=value pairs ended by byte 1. Both
 * scans walk the bytes, building the id up to "=" and then skipping to the next byte 1. Ids that
 * don't parse are skipped. A missing field gives "", and the numeric getters return 0 when the
 * text doesn't parse.
 */
package com.evvirio.fix;

public class JPacket {
	byte[] m_Buffer = null;
	
	public String getItem(long nFid) {
		return getItemData(nFid);
	}
	
	public long getLong(long nFid) {
		try {
			return Long.parseLong(getItemData(nFid));
		} catch (NumberFormatException e) {
			return 0;
		}
	}
	
	public double getDouble(long nFid) {
		try {
			return Double.parseDouble(getItemData(nFid));
		} catch (NumberFormatException e) {
			return 0;
		}
	}
	
	public boolean haveItem(long nFid) {
		boolean bFuncID = true;
		String sFunc = "";
		
		if (m_Buffer == null) return false;
		for (int i=0; i < m_Buffer.length; i++) {
			if (bFuncID) {
				// Each byte is cast to char, so ids are read as single-byte characters.
				if ((char)m_Buffer[i]== '=') {
					try {
    					if (Integer.parseInt(sFunc)==nFid) return true;
    				} catch (NumberFormatException e) {
    				}
    				bFuncID = false;
				} else
					sFunc += (char)m_Buffer[i];
			} else {
				if (m_Buffer[i] == 1) {
					bFuncID = true;
					sFunc = "";
				}
			}
		}
		return false;		
	}
	
	/**
	 * A value is returned only if byte 1 ends it. For "35=9<1>42=7<1>", fid 42 gives "7", while a
	 * last field with no closing byte 1 gives "".
	 */
	public String getItemData(long nFID) {
		boolean bFuncID = true;
		String sFunc = "";
		String sBody = "";
		int nBegin = -1;
		
		if (m_Buffer == null) return sFunc;
		for (int i=0; i < m_Buffer.length; i++) {
			if (bFuncID) {
				if ((char)m_Buffer[i]== '=') {
					try {
						if (Integer.parseInt(sFunc) == nFID) nBegin = i+1;
					} catch (NumberFormatException e) {
					}
					bFuncID = false;
				} else
					sFunc += (char)m_Buffer[i];
			} else {
				if (m_Buffer[i] == 1) {
					if (nBegin >= 0)
						return new String(m_Buffer, nBegin, i-nBegin);
					else
					{
						bFuncID = true;
						sFunc ="";
					}
				}
			}
		}
		return sBody;
	}
	
}
