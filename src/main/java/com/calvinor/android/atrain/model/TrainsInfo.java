/*
 * Carries the result of a train lookup: the from and to endpoints, the list of TrainsInfoItem rows
 * and a result code. isValid accepts the codes for a lookup that gave an answer, including
 * no-train and input errors. isStrictValid demands CODE_OK, both endpoints, at least one item and
 * a valid result from every item. getFormattedString renders the whole result as text, and
 * hasCalculatedPrice scans the items for a computed price.
 */
package com.calvinor.android.atrain.model;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

public class TrainsInfo implements Serializable, Cloneable {
    
    private static final long serialVersionUID = -2173261693173829642L;
    
    /**
     * isValid and isStrictValid compare these codes by value, and CODE_UNKNOWN equals 0, the
     * default of an unset int.
     */
    public static int CODE_UNKNOWN = 0;
    public static int CODE_OK = 1;
    public static int CODE_NO_TRAIN = -1;
    public static int CODE_ERROR_INPUT = -2;
    public static int CODE_PARSE_ERROR = -3;
    public static int CODE_ERROR_RETURN = -4;
    
	private String from;
	private String to;
	private List<TrainsInfoItem> items;
	
	/**
	 * Transient, so it is not serialized: a deserialized instance reads 0 (CODE_UNKNOWN) and
	 * isValid returns false until setResultCode is called.
	 */
	private transient int resultCode;
	
	public TrainsInfo() {
	}

	@Override
    public String toString() {
        return "TrainsInfo [from=" + from + ", items=" + items + ", to=" + to + "]";
    }

    public boolean hasCalculatedPrice() {
	    boolean bRet = false;
	    
	    // A null or empty list returns false without scanning.
	    if ( items == null || items.size() <= 0 )
	        return bRet;
	    
	    for ( int i = 0; i < items.size(); i++ ) {
	        TrainsInfoItem item = items.get(i);
	        String priceS = item.getPriceSource();
	        // Matches "calculation" in any letter case, and the loop stops at the first match.
	        if ( priceS != null && priceS.equalsIgnoreCase("calculation") ) {
	            bRet = true;
	            break;
	        }
	    }
	    
	    return bRet;
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
	    // Object.clone copies shallowly, so the clone shares the same items list and its
	    // TrainsInfoItem objects, while resultCode is copied.
	    return super.clone();
	}

    public boolean isValid() {
        // False for CODE_UNKNOWN, CODE_PARSE_ERROR and any undefined code.
        return resultCode == CODE_OK || resultCode == CODE_NO_TRAIN || resultCode == CODE_ERROR_INPUT || resultCode == CODE_ERROR_RETURN;
    }
	
	public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public String getFrom() {
		return from;
	}
	public void setFrom(String from) {
		this.from = from;
	}
	public String getTo() {
		return to;
	}
	public void setTo(String to) {
		this.to = to;
	}
	public List<TrainsInfoItem> getItems() {
		return items;
	}
	public void setItems(List<TrainsInfoItem> items) {
		this.items = items;
	}
	
	public String getFormattedString() {
	    StringBuilder sb = new StringBuilder();
	    // A null from or to is appended as the text "null", and the header ends with a blank line.
	    sb.append(from).append("-").append(to).append("的列车信息( 来自Android猜火车 http://m.example/train.html )：\n\n");
	    if ( items != null ) {
	        // Each item's text is placed on its own line, and a null list leaves only the header.
	        for ( TrainsInfoItem item : items ) {
	            sb.append(item.getFormattedString()).append("\n");
	        }
	    }
	    return sb.toString();
	}

    public boolean isStrictValid() {
        boolean valid = (resultCode == CODE_OK && from != null && to != null && items != null && items.size() > 0);
        if (valid) {
            // A single invalid item fails the whole result.
            Iterator<TrainsInfoItem> iterator = items.iterator();
            while (iterator.hasNext()) {
                if (!iterator.next().isValid()) {
                    valid = false;
                    break;
                }
            }
        }
        return valid;
    }
}
