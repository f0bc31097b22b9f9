package obdaBex;

/** Alert arrays laid out as the host hands them over (../shared/JOBS.md). */
class Alerts {

	static Object[] alert(String priority, int size) {
		Object[] alert = new Object[size];
		java.util.Arrays.fill(alert, "");
		String[] values = { priority, "Zone1", "Shop", "Apache Web", "web:80", "Web Server", "HTTP slow", "12/04/2014 17:03",
				"HttpTest", "web_42", "", "", "", "", "", "HTTP", "ResponseTime", "url+/home", "msg7", "2.5", "dd text", "host1",
				"192.0.2.10" };
		System.arraycopy(values, 0, alert, 0, Math.min(size, values.length));
		return alert;
	}
}
