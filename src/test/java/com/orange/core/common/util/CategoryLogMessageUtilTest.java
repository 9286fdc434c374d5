/*
 * Checks CategoryLogMessageUtil's line formats against a LogBean held on the test thread: the
 * category prefix, then the z-fields joined by |, then the message. hold installs the bean and
 * clear removes it after each test, so one test's fields never reach the next, and a test that
 * sets nothing sees a bare thread.
 */
package com.orange.core.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.orange.core.annotation.param.ZfieldsLoggableParam;
import com.orange.core.common.util.CategoryLogMessageUtil.Measures;
import com.orange.core.log.LogBean;
import com.orange.core.log.LogHolder;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

public class CategoryLogMessageUtilTest {

	@After
	public void clear() {
		LogHolder.remove();
	}

	private void hold(String ztid, String zapp) {
		Map<String, String> zfields = new LinkedHashMap<String, String>();
		zfields.put("z-tid", ztid);
		zfields.put("z-app", zapp);
		LogBean logBean = new LogBean();
		logBean.setZfields(zfields);
		LogHolder.set(logBean);
	}

	@Test
	public void categoriesCarryTheThreadsZfields() {
		// An empty z-app is written as -, as the expected t1|- shows.
		hold("t1", "");
		assertEquals("t1|-", new ZfieldsLoggableParam().getValue());
		assertEquals("[IN]|t1|-|Start", CategoryLogMessageUtil.IN("Start"));
		assertEquals("[FU]|t1|-|End", CategoryLogMessageUtil.FU("End"));
		// Per the expected values, OP's first slot is - when placeholder arguments follow, null
		// with the message alone, and the leading string when one is given.
		assertEquals("[OP]|-|t1|-|sent 1", CategoryLogMessageUtil.OP("sent {}", 1));
		assertEquals("[OP]|null|t1|-|sent", CategoryLogMessageUtil.OP("sent"));
		assertEquals("[OP]|json|t1|-|sent x", CategoryLogMessageUtil.OP("json", "sent {}", "x"));
		assertEquals("[MO]|t1|-|id|p{0}|svc|gauge|grp|42",
				CategoryLogMessageUtil.MO("id", "p{0}", "svc", Measures.gauge, "grp", "42"));
		// AU ends with a timestamp in dd/MM/yyyy HH:mm:ss,SSS form, so the line is matched by
		// pattern rather than compared exactly.
		assertTrue(CategoryLogMessageUtil.AU("ms", "op", "{ a=1}", "act", "ok", "")
				.matches("\\[AU\\]\\|t1\\|-\\|ms\\|op\\|\\{ a=1\\}\\|act\\|ok\\|\\|\\d{2}/\\d{2}/\\d{4} \\d{2}:\\d{2}:\\d{2},\\d{3}"));
	}

	@Test
	public void placeholdersAreNumberedAndAMalformedPatternGivesAnEmptyMessage() {
		hold("t1", "app");
		assertEquals("[IN]|t1|app|a 1 b 2", CategoryLogMessageUtil.IN("a {} b {}", "1", "2"));
		// {0} and {} both take the first argument, giving x x.
		assertEquals("[IN]|t1|app|x x", CategoryLogMessageUtil.IN("{0} {}", "x"));
		// An unclosed brace yields an empty message rather than an exception.
		assertEquals("[FU]|t1|app|", CategoryLogMessageUtil.FU("broken {", "1"));
	}

	@Test
	public void outsideARequestALineCarriesAGeneratedZtid() {
		// With no bean set, LogHolder builds one whose only field is a generated z-tid made of
		// digits and dashes.
		assertTrue(CategoryLogMessageUtil.IN("Start").matches("\\[IN\\]\\|\\d{4}(-\\d{2}){5}-\\d{3}\\|Start"));
	}
}
