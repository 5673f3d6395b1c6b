// The order goes with the page's uccid in front of the item number, as us_pyra checks for cart.ORDER.
function orderSubmit(f) {
	f.elements["$DT_NR"].value = uccid + f.artikel.value;
	return true;
}
