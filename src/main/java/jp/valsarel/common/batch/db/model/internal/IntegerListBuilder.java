/*
 * Collects a set of integers and hands it out as a sorted list, either built up through add calls
 * or parsed from a cron-style field such as "1-10/3" or "*". The parsing constructor runs parse,
 * which fills the set and applies any step, and then cutoff, which drops values outside the given
 * bounds. toList is the only way values leave the builder, and it returns them sorted ascending.
 */
package jp.valsarel.common.batch.db.model.internal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class IntegerListBuilder
{
	public IntegerListBuilder()
	{
		
	}
	public IntegerListBuilder(String text, int min, int max) throws SchedulerException
	{
		parse(text, min, max)
			.cutoff(min, max);
	}
	
	protected IntegerListBuilder parse(String text, int start, int end) throws SchedulerException
	{
		String[] parts = text.split("/");
		if(parts.length == 0 || 2 < parts.length)
		{
			throw new SchedulerException("parse error");
		}
		String enum_part = parts[0];
		String interval_part = null;
		if(parts.length != 1)
		{
			interval_part = parts[1]; 
		}
		for(String en : enum_part.split(","))
		{
			// "*" adds the whole start..end range and ends the loop, so entries after it in the
			// same field are not read.
			if(en.equals("*"))
			{
				this.add(start, end);
				break;
			}
			String[] bounds = en.split("-");
			if(bounds.length == 1)
			{
				Integer x = Integer.parseInt(bounds[0]);
				this.add(x);
			}
			else if(bounds.length == 2)
			{
				Integer sx = Integer.parseInt(bounds[0]);
				Integer ex = Integer.parseInt(bounds[1]);
				this.add(sx, ex);
			}
			else
			{
				throw new SchedulerException("parse error");
			}
		}
		if(interval_part == null)
		{
			return this;
		}
		// Non-numeric text makes parseInt throw NumberFormatException here and above, not
		// SchedulerException.
		int interval_part_num = Integer.parseInt(interval_part);
		this.extract(interval_part_num);
		return this;
	}
	
	public IntegerListBuilder add(int num)
	{
		this.set.add(num);
		return this;
	}
	public IntegerListBuilder add(int start, int end)
	{
		for(int i = start; i<=end; ++i)
		{
			this.set.add(i);
		}
		return this;
	}
	public IntegerListBuilder extract(int interval)
	{
		List<Integer> list = this.toList();
		this.set.clear();
		// Keeps every interval-th value counting from the smallest, so "1-10/3" gives 1, 4, 7, 10.
		for(int i=0;i<list.size();i+=interval)
		{
			this.set.add(list.get(i));
		}
		return this;
	}
	public IntegerListBuilder cutoff(int start, int end)
	{
		Set<Integer> new_set = new HashSet<Integer>();
		for(int n : this.set)
		{
			if(start <= n && n<= end)
			{
				new_set.add(n);
			}
		}
		this.set = new_set;
		return this;
	}
	public List<Integer> toList()
	{
		List<Integer> ret;
		ret = new ArrayList<Integer>(this.set);
		Collections.sort(ret);
		return ret;
	}
	
	private Set<Integer> set = new HashSet<Integer>();
}
