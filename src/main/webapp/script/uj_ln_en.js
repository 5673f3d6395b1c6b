// Texts of the status page sys_stat.htm: English
var sysStatPage = "Page";
var sysStatText = {
	"110": "Wrong user or password",
	"120": "You are not logged in to the business system",
	"802": "You are not logged in",
	"803": "The order could not be checked",
	"901": "Error in the business system",
	"902": "The business system did not answer in time",
	"903": "The business system could not be reached",
	"904": "The page could not be shown",
	"909": "An unknown error occurred",
	"other": "Error in the business system"
};
