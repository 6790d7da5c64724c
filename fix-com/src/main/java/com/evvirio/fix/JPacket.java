/*
 * Holds one FIX-style message as bytes, in tag=value fields separated by SOH (0x01), and reads
 * fields out of it by scanning. init copies the caller's array while setBuffer keeps it, and both
 * empty the tag cache. parserData fills that cache; after it runs, getItemData(int) and the typed
 * getters read from the cache instead of scanning. getAllItem fills the ordered ids/values
 * vectors. Field 95 gives the byte length of the raw data in field 96, so the scanners jump over
 * 96 rather than treating an SOH or '=' inside it as a separator, and text values are decoded as
 * GBK.
 */
package com.evvirio.fix;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Vector;

public class JPacket {
    /**
     * Tag strings and values from the last getAllItem call, in buffer order and including
     * duplicates; callers receive these live vectors.
     */
    private Vector ids=new Vector();
    private Vector values=new Vector();
    /**
     * Cache filled by parserData, keyed by the Integer value of each tag (non-numeric tags become
     * 0); a later duplicate tag overwrites an earlier one.
     */
    private HashMap parsed=new HashMap();
	protected byte[] m_Buffer;
	

	
	public JPacket() {
		m_Buffer = null;
	}
	
	public String getItem(int id) {
		return getItemData(id);
	}
	
	/**
	 * Missing, non-numeric or out-of-range values give 0.
	 */
	public long getLong(int id) {
		try {
			return Long.parseLong(getItemData(id));
		} catch (NumberFormatException e) {
			return 0;
		}
	}
	
	/**
	 * getItemData yields "" for a missing tag, and toInt turns that, or any non-numeric text, into
	 * 0.
	 */
	public int getInt(int id) {
		try {
			return toInt(getItemData(id));
		} catch (NumberFormatException e) {
			return 0;
		}
	}
	
	/**
	 * A missing field gives "", which Double.parseDouble rejects, so it also ends as 0.
	 */
	public double getDouble(int id) {
		try {
			return Double.parseDouble(getItemData(id));
		} catch (NumberFormatException e) {
			return 0;
		}
	}
	
	/**
	 * Walks the tags from the start of the buffer without consulting the cache; bs is 1 while
	 * reading a tag and 0 while skipping its value up to the next SOH. A non-numeric tag reads as
	 * 0.
	 */
	public boolean haveItem(int id) {
		// fix data: 1=aaaa, fields separated by SOH

		int bs = 0;
		String num = "";
		if (m_Buffer == null)
			return false;
		bs = 1;
		for (int i = 0; i < m_Buffer.length; i++) {
			if (bs == 1) // find num begin
			{
				if ((char) m_Buffer[i] == '=') {
					bs = 0;
					try {
						if (toInt(num) == id) {
							return true;
						}
					} catch (NumberFormatException e) {
						;
					}
				} else {
					num = num + (char) m_Buffer[i];
				}
			} else {
				if (m_Buffer[i] == 0x01) {
					bs = 1;
					num = "";
				}
			}
		}
		return false;
	}

	public String BuffertoString() {
		String tmp;
		try {
			// Debug view: the GBK text with its byte count appended, and each SOH shown as '#'.
			tmp = new String(m_Buffer, "GBK") + " size:" + m_Buffer.length;
		} catch (UnsupportedEncodingException e) {
			tmp = "JPacket BuffertoString fail";
		}
		tmp = tmp.replaceAll("\001", "#");
		
		return tmp;
	}
	
	public byte[] getBuffer() {
		return m_Buffer;
	}
	
	/**
	 * Copies buf, so later changes to the caller's array do not reach this packet; parsed is
	 * cleared, so parserData must run again before the cached lookups apply.
	 */
	public boolean init(byte[] buf) {
		parsed.clear();
		m_Buffer = new byte[buf.length];
		System.arraycopy(buf, 0, m_Buffer, 0, buf.length);
		return true;
	}
	
    public Vector getAllId(){
        return ids;
    }
    public Vector getAllVal(){
     return values;
    }
	
	/**
	 * Keeps the caller's array itself, unlike init.
	 */
	public void setBuffer(byte[] buffer) {
		parsed.clear();
		m_Buffer = buffer;
	}
	
	public String getItem(String key) {
		return getItemData(key);
	}
	
	public boolean getBoolean(int id) {
		// Only a positive integer value counts as true; "Y", "true" or a missing field give false.
		int res = getInt(id);
		if (res > 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Compares the tag text exactly, building it one byte per char, unlike getItemData(String),
	 * which decodes GBK and ignores case.
	 */
	public boolean haveItem(String key) {

		// fix data: 1=aaaa, fields separated by SOH
		int bs = 0;
		String num = "";
		if (m_Buffer == null)
			return false;
		bs = 1;
		for (int i = 0; i < m_Buffer.length; i++) {
			if (bs == 1) // find num begin
			{
				if ((char) m_Buffer[i] == '=') {
					bs = 0;
					if (num.equals(key)) {
						return true;
					}
				} else {
					num = num + (char) m_Buffer[i];
				}
			} else {
				if (m_Buffer[i] == 0x01) {
					bs = 1;
					num = "";
				}
			}
		}
		return false;
	}

	/**
	 * Returns the raw bytes of field 96, sized by the value of field 95, which must come earlier.
	 * For 95=3<SOH>96=abc<SOH>, data_len becomes 3 at the SOH that ends 95; at 96's '=', i moves
	 * to 'a' and "abc" is copied. Gives null when 95 is absent or not positive, when fewer than
	 * data_len+1 bytes follow the '=', or when there is no field 96.
	 */
	public byte[] getItemBuf() {
		
		int bs = 0;
		String num = "";
		int data_beg = -1;
		int data_len = 0;
		if (m_Buffer == null) {
			return null;
		}
		
		bs = 1;
		
		// field 95 holds the length of the raw data carried in field 96
		for (int i = 0; i < m_Buffer.length; i++) {
			if (bs == 1) // find num begin
			{
				
				if ((char) m_Buffer[i] == '=') {
					bs = 0;
					try {
						if (toInt(num) == 95) {
							data_beg = i + 1;
						}
						if (toInt(num) == 96) {
							int j;
							if (data_len <= 0) {
								return null;
							}

							i++;

							if (data_len >= m_Buffer.length - i) {
								return null;
							}

							byte[] buf = new byte[data_len];
							for (j = 0; j < data_len; j++) {
								buf[j] = m_Buffer[i + j];
							}

							return buf;
						}
					} catch (NumberFormatException e) {
						;
					}
				} else {
					num = num + (char) m_Buffer[i];
				}
			} else // find end
			{
				if (m_Buffer[i] == 0x01) {
					bs = 1;

					if (toInt(num) == 95) {
						// data_beg points just past 95's '=', and the value runs up to this SOH.
						data_len = toInt(new String(m_Buffer, data_beg, i - data_beg));
					}

					num = "";
				}
			}
		}
		return null;
	}
	
	/**
	 * Builds the tag cache used by getItemData(int); field 96 is stepped over rather than stored,
	 * while 95 is stored like any other field. A value is stored only once its closing SOH is
	 * seen, so a last field with no trailing SOH is left out.
	 */
	public boolean parserData() {
		
		int bs = 0;
		String num = "";
		int data_beg = -1;
		int data_len = 0;

        parsed.clear();
                		
		if (m_Buffer == null) {
			return false;
		}
		
		bs = 1;
		
		for (int i = 0; i < m_Buffer.length; i++) {
			if (bs == 1) // find num begin
			{
				
				if ((char) m_Buffer[i] == '=') {
					bs = 0;
					try {
						if (toInt(num) == 96) {
							// skipRawData returns the index of the SOH after the raw data (with
							// '=' at index 2 and length 3, index 6), so the loop's i++ lands on
							// the next tag.
							i = skipRawData(i, data_len);
							bs = 1;
							num = "";
						} else {
							data_beg = i + 1;
						}
					} catch (NumberFormatException e) {
						;
					}
				} else {
					num = num + (char) m_Buffer[i];
				}
			} else // find end
			{
				if (m_Buffer[i] == 0x01) {
					bs = 1;

					// Remembers 95's value so that a following 96 can be skipped by length.
					if (toInt(num) == 95) {
						data_len = toInt(new String(m_Buffer, data_beg, i - data_beg));
					}

					if (data_beg >= 0) {
                        String data;
				        byte[] rawdata = new byte[i - data_beg];
                        System.arraycopy(m_Buffer, data_beg, rawdata, 0, i - data_beg);
				        try {
				            data = new String(rawdata, "GBK");
				        } catch (UnsupportedEncodingException e) { 
				        	data = new String(m_Buffer, data_beg, i - data_beg); 
				        }
                        parsed.put(toInt(num), data);
                    }

					num = "";
				}
			}
		}
		return true;
	}
	
	/**
	 * Fills ids and values the way parserData fills the cache, but keeps tags as strings and keeps
	 * every occurrence in order; returns false only for a null buffer.
	 */
	public boolean getAllItem() {
        ids.clear();values.clear();
		int bs = 0;
		String num = "";
		int data_beg = -1;
		int data_len = 0;
		if (m_Buffer == null) {
			return false;
		}
		bs = 1;
		
		for (int i = 0; i < m_Buffer.length; i++) {
			if (bs == 1) // find num begin
			{
				
				if ((char) m_Buffer[i] == '=') {
					bs = 0;
					try {
						if (toInt(num) == 96) {
							i = skipRawData(i, data_len);
							bs = 1;
							num = "";
						} else {
							data_beg = i + 1;
						}
					} catch (NumberFormatException e) {
						;
					}
				} else {
					num = num + (char) m_Buffer[i];
				}
			} else // find end
			{
				if (m_Buffer[i] == 0x01) {
					bs = 1;
					
					if (toInt(num) == 95) {
						data_len = toInt(new String(m_Buffer, data_beg, i - data_beg));
					}
					
					if (data_beg >= 0) {
						
				        String data;
				        byte[] rawdata = new byte[i - data_beg];
				        System.arraycopy(m_Buffer, data_beg, rawdata, 0, i - data_beg);
				        try {
				        	data= new String(rawdata, "GBK");
				        } catch (UnsupportedEncodingException e) { 
				        	data = new String(m_Buffer, data_beg, i - data_beg); }
				        
						ids.add(num);
						values.add(data);
					}
					
					num = "";
				}
			}
		}

		return true;
	}
	
	/**
	 * Any non-numeric text, including "", gives 0 instead of throwing.
	 */
	int toInt(String s) {
		int i;
		try {
			i = Integer.parseInt(s);
		} catch (NumberFormatException e) {
			i = 0;
		}
		return i;
	}
	
	/**
	 * pos is the index of 96's '='; returns the index of the SOH that should follow len raw bytes.
	 * A negative len, or one reaching past the buffer, returns the buffer length, which ends the
	 * caller's scan.
	 */
	private int skipRawData(int pos, int len) {
		if (len < 0 || len >= m_Buffer.length - pos) {
			return m_Buffer.length;
		}
		return pos + len + 1;
	}
	
	/**
	 * Looks up a tag by its text, decoded as GBK and compared ignoring case, by scanning and never
	 * through the cache; returns the first match's value, or "" when no match is closed by an SOH.
	 */
	public String getItemData(String key) {
		
		int bs = 0;
		boolean bOkFind = false;
		String num = "";
		int data_beg = -1;
		int data_len_beg = -1;
		String data = "";
		int data_len = 0;
		int num_begin = 0;
		if (m_Buffer == null) {
			return num;
		}
		bs = 1;
		for (int i = 0; i < m_Buffer.length; i++) {
			if (bs == 1) // find num begin
			{
				// fix data: 1=aaaa; the key runs from num_begin up to '='
				
				if ((char) m_Buffer[i] == '=') {
					bs = 0;
					try {
						num = new String(m_Buffer, num_begin,
								i-num_begin, "GBK");
						
						if (num.equalsIgnoreCase(key)) {
							data_beg = i + 1;
							bOkFind = true;
						}
						if (toInt(num) == 95) {
							data_len_beg = i + 1;
						}
						if (toInt(num) == 96) {
							i = skipRawData(i, data_len);
							bs = 1;
							num = "";
							// The next tag starts after the SOH at which skipRawData stopped.
							num_begin = i+1;
							continue;
						}
					} catch (NumberFormatException e) {
						;
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
			} else // find end
			{
				if (m_Buffer[i] == 0x01) {
					bs = 1;

					if (toInt(num) == 95) {
						data_len = toInt(new String(m_Buffer, data_len_beg,
								i - data_len_beg));
					}
					if (bOkFind) {
						byte[] rawdata = new byte[i - data_beg];
						System.arraycopy(m_Buffer, data_beg, rawdata, 0, i
								- data_beg);
						try {
							return new String(rawdata, "GBK");
						} catch (UnsupportedEncodingException e) {
							return new String(m_Buffer, data_beg, i
									- data_beg);
						}
					}
					num = "";
					num_begin = i+1;
					
				}
			}
		}
		return data;
	}

	/**
	 * Answers from the cache whenever parserData left it non-empty, returning "" for tags it
	 * lacks; otherwise scans and returns the first match. Fields 95 and 96 always give "", since
	 * getItemBuf reads 96.
	 */
	public String getItemData(int id) {
		
		int bs = 0;
		String num = "";
		int data_beg = -1;
		int data_len_beg = -1;
		String data = "";
		int data_len = 0;
        if(m_Buffer==null) return num;
        if(id==95||id==96) return num;
        // With duplicate tags the cache gives the last value, while the scan gives the first.
        if (parsed.size()>0)
        {
            String s=(String)parsed.get(id);
            if(s!=null) return s;
            return data;
        }
		bs = 1;
		for (int i = 0; i < m_Buffer.length; i++) {
			if (bs == 1) // find num begin
			{

				if ((char) m_Buffer[i] == '=') {
					bs = 0;
					try {
						if (toInt(num) == id) {
							data_beg = i + 1;
						}
						if (toInt(num) == 95) {
							data_len_beg = i + 1;
						}
						if (toInt(num) == 96) {
							i = skipRawData(i, data_len);
							bs = 1;
							num = "";
							continue;
						}
					} catch (NumberFormatException e) {
						;
					}
				} else {
					num = num + (char) m_Buffer[i];
				}
			} else // find end
			{
				if (m_Buffer[i] == 0x01) {
					bs = 1;

					if (toInt(num) == 95) {
						data_len = toInt(new String(m_Buffer, data_len_beg,
								i - data_len_beg));
					}
					if (data_beg >= 0) {
						byte[] rawdata = new byte[i - data_beg];
						System.arraycopy(m_Buffer, data_beg, rawdata, 0, i
								- data_beg);
						try {
							return new String(rawdata, "GBK");
						} catch (UnsupportedEncodingException e) {
							return new String(m_Buffer, data_beg, i
									- data_beg);
						}
					}
					num = "";
				}
			}
		}
		return data;
	}
}
