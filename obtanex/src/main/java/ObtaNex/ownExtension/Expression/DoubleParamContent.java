/*
 * Collects constraints on a decimal parameter, either an exact value or bounds that the setters
 * only tighten. getPossibleValue turns them into a random candidate rounded half up to two
 * decimals, and an exact value takes precedence over the bounds.
 */
package ObtaNex.ownExtension.Expression;

import ObtaNex.extension.IFMLParameter;

import java.math.BigDecimal;

public class DoubleParamContent extends ParamContent {

	private Double equals = null;
	
	private Double upBounds = null;
	
	private Double downBounds = null;
	
	public DoubleParamContent(IFMLParameter param)
	{
		this.param = param;
	}
	
	
	public String getPossibleValue()
	{
		if(equals != null)
		{
			return equals+"";
		}
		double result = 0.0;
		BigDecimal b;
		if(upBounds != null)
		{
			if(downBounds != null)
			{
				// The value runs from upBounds down to just above downBounds; bounds 2.0 and 5.0
				// give 5.0 down to about 2.0.
				result = upBounds + Math.random()*(downBounds-upBounds);
				b = new BigDecimal(result);
				result = b.setScale(2,BigDecimal.ROUND_HALF_UP).doubleValue();
				return result+"";
			}
			else
			{
				// With only an upper bound, the value is up to 5 below it.
				result = upBounds-Math.random()*5;
				b = new BigDecimal(result);
				result = b.setScale(2,BigDecimal.ROUND_HALF_UP).doubleValue();
				return result+"";
			}
		}
		else
		{
			// Without an upper bound, the value is drawn from 3 up to just under 7.
			result = 3 + Math.random()*4;
			b = new BigDecimal(result);
			result = b.setScale(2,BigDecimal.ROUND_HALF_UP).doubleValue();
			return result+"";
		}
	}


	public Double getEquals() {
		return equals;
	}

	public void setEquals(Double equals) {
		this.equals = equals;
	}


	public Double getUpBounds() {
		return upBounds;
	}


	/**
	 * Keeps the smallest bound: 10 then 12 leaves 10, and a later 8 replaces it.
	 */
	public void setUpBounds(Double upBounds) {
		if(this.upBounds != null)
		{
			if(upBounds < this.upBounds)
			{
				this.upBounds = upBounds;
			}
		}
		else
		{
			this.upBounds = upBounds;
		}
	}


	public Double getDownBounds() {
		return downBounds;
	}


	/**
	 * Only a larger lower bound replaces the stored one.
	 */
	public void setDownBounds(Double downBounds) {
		
		if(this.downBounds != null)
		{
			if(downBounds > this.downBounds)
			{
				this.downBounds = downBounds;
			}
		}
		else
		{
			this.downBounds = downBounds;
		}
	}
	
}
