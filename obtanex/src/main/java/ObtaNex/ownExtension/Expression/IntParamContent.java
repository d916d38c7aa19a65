/*
 * Derives a candidate integer for one parameter from an exact value, tightened bounds, quotient
 * constraints and remainder constraints. getPossibleValue first turns each quotient constraint
 * into bounds. It then either searches for the smallest number meeting every remainder and adds a
 * random multiple of the divisors' product within the bounds, or picks a random integer within the
 * bounds directly. That call changes the bounds fields, so quotient constraints stay applied
 * afterward.
 */
package ObtaNex.ownExtension.Expression;

import ObtaNex.extension.IFMLParameter;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class IntParamContent extends ParamContent {

	private Integer equals = null;
	
	private Integer upBounds = null;
	
	private Integer downBounds = null;

	//key是除数，value是商，表示该变量位于这样的一个范围内时可以让外界条件的结果是true
	//比如divList的key=2，value=3，表示该变量的范围在：>=6&&<8
	private Map<Integer,Integer> divList = null;
	
	//key是除数，value是余数，表示该变量是除数的余数是value
	private Map<Integer,Integer> modList = null;
	
	public IntParamContent(IFMLParameter param)
	{
		this.param = param;
	}
	
	
	public String getPossibleValue()
	{
		//如果具体值已经指定则返回
		if(equals != null)
		{
			return equals+"";
		}
		
		Double result = 0.0;
		
		BigDecimal b;
		
		//如果条件中包含了除法运算
		if(divList != null)
		{
			Iterator iter = divList.keySet().iterator();
			int divisor,newDown,newUp,num;
			while (iter.hasNext()){
				divisor = Integer.parseInt(iter.next()+"");
				num = divList.get(divisor);
				// Divisor 5 with quotient 2 gives the range 10 to 14, which can only narrow
				// upBounds and downBounds.
				newDown = num*divisor;
				newUp = (num+1)*divisor-1;
				
				if(upBounds == null || upBounds > newUp)
				{
					upBounds = newUp;
				}
				
				if(downBounds == null || newDown > downBounds)
				{
					downBounds = newDown;
				}
			}
		}
		if(modList != null)
		{
			//下面是一个例子
			//有条件是：“i%2==0”、“i%3==2”，那么则可以一个给除数赋值如下：
			//除数是2，余数是0；除数是3，余数是2。
			//这里需要做的就是找到一个数n，该数满足：n除2余数是0；n除3余数是2。
			//再将n+i*6都可以满足条件
			
			//所有除数的乘积
			int linshi = 1;
			//满足所有余数条件的最小非负数，在0到linshi之间查找
			int num = 0;
			Iterator iter = modList.keySet().iterator();
			int divisor;
			while (iter.hasNext()){
				divisor = Integer.parseInt(iter.next()+"");
				//先将除数乘起来
				linshi = divisor*linshi;
			}
			// Tries 0 up to the product minus one; if no number fits every remainder, num ends
			// equal to the product.
			while(num < linshi){
				boolean isTrue = true;
				iter = modList.keySet().iterator();
				while (iter.hasNext()){
					divisor = Integer.parseInt(iter.next()+"");
					//判断余数是否是当前的值
					if(modList.get(divisor) != (num%divisor))
					{
						isTrue = false;
						break;
					}
				}
				//说明满足所有条件
				if(isTrue)
				{
					break;
				}
				num++;
			}
			//这一段程序计算出来了最终的值
			if(upBounds != null)
			{
				if(downBounds != null)
				{
					
					// Chooses a multiplier k so that num + k*product lies between the bounds;
					// bounds = [6, 20] with num 2 and product 6 gives k of 1 to 3.
					int downMinWaiWei = (int)Math.ceil((double)(downBounds-num)/linshi);
					// Integer division truncates toward zero, which gives the largest multiplier
					// when upBounds is at least num.
					int upMaxWaiWei = (upBounds-num)/linshi;
					// Adding 0.99 before truncation lets upMaxWaiWei itself be chosen.
					result = downMinWaiWei+Math.random()*(upMaxWaiWei-downMinWaiWei+0.99);
					return (num+result.intValue()*linshi)+"";
				}
				else
				{
					int upMaxWaiWei = (upBounds-num)/linshi;
					// The multiplier ranges from at most four below upMaxWaiWei up to it, after
					// truncation toward zero.
					result = upMaxWaiWei-Math.random()*4;
					return (num+result.intValue()*linshi)+"";
				}
			}
			else if(downBounds != null)
			{

				int downMinWaiWei = (int)Math.ceil((double)(downBounds-num)/linshi);
				// The multiplier ranges from downMinWaiWei to about three above it.
				result = downMinWaiWei+Math.random()*4;
				return (num+result.intValue()*linshi)+"";
			}
			else
			{
				// The multiplier lies between -3 and 3, so with product 6 and num 2 the result
				// lies between -16 and 20.
				result = -3+Math.random()*7;
				return (num+result.intValue()*linshi)+"";
			}
		
		}
		else
		{
			if(upBounds != null)
			{
				if(downBounds != null)
				{
					// Picks a random value between the bounds, rounded half up to an integer.
					result = upBounds + Math.random()*(downBounds-upBounds);
					b = new BigDecimal(result);
					result = b.setScale(0,BigDecimal.ROUND_HALF_UP).doubleValue();
					return result.intValue()+"";
				}
				else
				{
					result = upBounds-Math.random()*4;
					b = new BigDecimal(result);
					result = b.setScale(0,BigDecimal.ROUND_HALF_UP).doubleValue();
					return result.intValue()+"";
				}
			}
			else
			{
				if(downBounds != null)
				{
					result = downBounds + Math.random()*4;
					b = new BigDecimal(result);
					result = b.setScale(0,BigDecimal.ROUND_HALF_UP).doubleValue();
					return result.intValue()+"";
				}
				else
				{
					result = 3 + Math.random()*4;
					b = new BigDecimal(result);
					result = b.setScale(0,BigDecimal.ROUND_HALF_UP).doubleValue();
					return result.intValue()+"";
				}
				
			}
		}

	}


	public Integer getEquals() {
		return equals;
	}

	public void setEquals(Integer equals) {
		this.equals = equals;
	}


	public Integer getUpBounds() {
		return upBounds;
	}


	/**
	 * Keeps the smallest upper bound; a larger argument is ignored.
	 */
	public void setUpBounds(Integer upBounds) {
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


	public Integer getDownBounds() {
		return downBounds;
	}


	/**
	 * Keeps the largest lower bound; a smaller argument is ignored.
	 */
	public void setDownBounds(Integer downBounds) {
		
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
	
	/**
	 * Creates the map on first use; a repeated divisor replaces its earlier quotient, and addMod
	 * behaves the same way for remainders.
	 */
	public void addDiv(int divisor,int result)
	{
		if(divList == null)
		{
			divList = new HashMap<Integer,Integer>();
		}
		divList.put(divisor, result);
	}
	
	public void addMod(int divisor,int result)
	{
		if(modList == null)
		{
			modList = new HashMap<Integer,Integer>();
		}
		modList.put(divisor, result);
	}
}
